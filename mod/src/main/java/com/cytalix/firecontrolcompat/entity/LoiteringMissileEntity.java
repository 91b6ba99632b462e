package com.cytalix.firecontrolcompat.entity;

import com.cytalix.firecontrolcompat.BeamMissileRegistry;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Loitering munition: a slow round with a long flight time, steered by the fire-control mod's guidance. */
public class LoiteringMissileEntity extends BeamRidingMissileEntity {
    public LoiteringMissileEntity(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item missileItem() {
        return BeamMissileRegistry.LOITERING_MUNITION.get();
    }

    @Override
    protected double guidanceSpeed() {
        return 1.5D;
    }

    @Override
    protected int maxFlightTicks() {
        return 2400;
    }
}
