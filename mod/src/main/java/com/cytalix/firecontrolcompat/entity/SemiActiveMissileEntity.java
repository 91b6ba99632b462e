/*
 * A semi-active variant of the infrared missile that reports a tracked target only while an
 * illumination counter in its persistent data is positive. refreshIllumination resets the counter
 * to 40, and each tick lowers it by one before the parent tick runs.
 */
package com.cytalix.firecontrolcompat.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SemiActiveMissileEntity extends InfraredMissileEntity {
    public static final int ILLUMINATION_TICKS = 40;
    public static final String ILLUMINATION_KEY = "semiActiveLit";

    public SemiActiveMissileEntity(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item missileItem() {
        return Items.AIR;
    }

    @Override
    protected Vec3 trackedTargetPosition() {
        if (this.getPersistentData().getInt(ILLUMINATION_KEY) <= 0)
            return null;
        return super.trackedTargetPosition();
    }

    @Override
    public void tick() {
        CompoundTag data = this.getPersistentData();
        int lock = data.getInt(ILLUMINATION_KEY);
        // Decrementing before super.tick means a refresh to 40 is seen as 39 by the parent tick.
        // trackedTargetPosition then returns null from the 40th tick onward unless the missile is
        // refreshed again.
        if (lock > 0)
            data.putInt(ILLUMINATION_KEY, lock - 1);
        super.tick();
    }

    public void refreshIllumination() {
        this.getPersistentData().putInt(ILLUMINATION_KEY, ILLUMINATION_TICKS);
    }

    public boolean illuminated() {
        return this.getPersistentData().getInt(ILLUMINATION_KEY) > 0;
    }
}
