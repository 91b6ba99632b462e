// Stand-in for Mianbao's FarrocketlaserguidedtansheEntity: one of its launched missiles.
package net.mcreator.myfirstmod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FarrocketlaserguidedtansheEntity extends LegacyProjectileArrow {
    public FarrocketlaserguidedtansheEntity(EntityType<? extends FarrocketlaserguidedtansheEntity> type, Level level) {
        super(type, level);
    }
}
