// Stand-in for Mianbao's MissiletansheEntity: one of its launched missiles.
package net.mcreator.myfirstmod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MissiletansheEntity extends LegacyProjectileArrow {
    public MissiletansheEntity(EntityType<? extends MissiletansheEntity> type, Level level) {
        super(type, level);
    }
}
