// Stand-in for Mianbao's Antitankmissile2tansheEntity: one of its launched missiles.
package net.mcreator.myfirstmod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Antitankmissile2tansheEntity extends LegacyProjectileArrow {
    public Antitankmissile2tansheEntity(EntityType<? extends Antitankmissile2tansheEntity> type, Level level) {
        super(type, level);
    }
}
