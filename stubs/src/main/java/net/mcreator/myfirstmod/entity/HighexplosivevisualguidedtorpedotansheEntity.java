// Stand-in for Mianbao's HighexplosivevisualguidedtorpedotansheEntity: the launched visual-guided torpedo, steered
// by its shooter.
package net.mcreator.myfirstmod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HighexplosivevisualguidedtorpedotansheEntity extends LegacyProjectileArrow {
    public HighexplosivevisualguidedtorpedotansheEntity(EntityType<? extends HighexplosivevisualguidedtorpedotansheEntity> type,
                                                        Level level) {
        super(type, level);
    }

    public void setKnockback(int knockback) {
    }
}
