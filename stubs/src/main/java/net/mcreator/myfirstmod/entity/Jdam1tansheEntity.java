// Stand-in for Mianbao's Jdam1tansheEntity: one of its launched missiles.
package net.mcreator.myfirstmod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Jdam1tansheEntity extends LegacyProjectileArrow {
    public Jdam1tansheEntity(EntityType<? extends Jdam1tansheEntity> type, Level level) {
        super(type, level);
    }
}
