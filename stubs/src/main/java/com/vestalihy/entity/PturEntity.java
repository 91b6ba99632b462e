// Stand-in for Vestalihy's PturEntity: a guided anti-tank missile in flight, with its cruise speed.
package com.vestalihy.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PturEntity extends Entity {
    public PturEntity(EntityType<? extends PturEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        guideMissile();
    }

    /** Steers the missile each tick; the stand-in missile keeps its course. */
    protected void guideMissile() {
    }

    protected double getMaxSpeed() {
        return 1.0;
    }
}
