// Stand-in for Mianbao's HeavyrocketlaserguidedtansheEntity: one of its launched missiles.
package net.mcreator.myfirstmod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HeavyrocketlaserguidedtansheEntity extends LegacyProjectileArrow {
    public HeavyrocketlaserguidedtansheEntity(EntityType<? extends HeavyrocketlaserguidedtansheEntity> type, Level level) {
        super(type, level);
    }
}
