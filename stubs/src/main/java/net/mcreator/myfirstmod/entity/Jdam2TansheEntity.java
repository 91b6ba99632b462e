// Stand-in for Mianbao's Jdam2TansheEntity: one of its launched missiles.
package net.mcreator.myfirstmod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Jdam2TansheEntity extends LegacyProjectileArrow {
    public Jdam2TansheEntity(EntityType<? extends Jdam2TansheEntity> type, Level level) {
        super(type, level);
    }
}
