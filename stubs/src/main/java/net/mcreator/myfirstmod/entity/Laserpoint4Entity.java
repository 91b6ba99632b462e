// Stand-in for Mianbao's laser point entity: the marker its laser-guided rounds home on.
package net.mcreator.myfirstmod.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Laserpoint4Entity extends Entity {
    public Laserpoint4Entity(EntityType<? extends Laserpoint4Entity> type, Level level) {
        super(type, level);
    }
}
