// Stand-in for Mianbao's MortarlaserguidedtansheEntity: one of its launched missiles.
package net.mcreator.myfirstmod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MortarlaserguidedtansheEntity extends LegacyProjectileArrow {
    public MortarlaserguidedtansheEntity(EntityType<? extends MortarlaserguidedtansheEntity> type, Level level) {
        super(type, level);
    }
}
