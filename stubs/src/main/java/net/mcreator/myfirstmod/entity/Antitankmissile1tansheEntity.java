// Stand-in for Mianbao's Antitankmissile1tansheEntity: one of its launched missiles.
package net.mcreator.myfirstmod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Antitankmissile1tansheEntity extends LegacyProjectileArrow {
    public Antitankmissile1tansheEntity(EntityType<? extends Antitankmissile1tansheEntity> type, Level level) {
        super(type, level);
    }
}
