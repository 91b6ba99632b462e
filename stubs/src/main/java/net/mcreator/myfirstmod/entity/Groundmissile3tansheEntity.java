// Stand-in for Mianbao's Groundmissile3tansheEntity: one of its launched missiles.
package net.mcreator.myfirstmod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Groundmissile3tansheEntity extends LegacyProjectileArrow {
    public Groundmissile3tansheEntity(EntityType<? extends Groundmissile3tansheEntity> type, Level level) {
        super(type, level);
    }
}
