// Stand-in for Mianbao's LaserguidedmissiletansheEntity: one of its launched missiles.
package net.mcreator.myfirstmod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LaserguidedmissiletansheEntity extends LegacyProjectileArrow {
    public LaserguidedmissiletansheEntity(EntityType<? extends LaserguidedmissiletansheEntity> type, Level level) {
        super(type, level);
    }
}
