package com.cytalix.firecontrolcompat.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

/** Infrared dogfight round fired from aircraft; it homes like any infrared round and is drawn with the pack's model. */
public class AircraftInfraredMissileEntity extends InfraredMissileEntity {
    public AircraftInfraredMissileEntity(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }
}
