/*
 * A HEAP round that, instead of exploding, opens into SUBMUNITION_COUNT submunitions when it
 * detonates on the server, then removes itself. Before each server tick it tries to record the
 * Sable sub-level that contains it, and it saves that id so that it survives reloads. Each
 * submunition is given that id so its scan can ignore the structure it was fired from. The
 * submunitions are spaced evenly along the flight axis around the detonation point and pushed
 * apart along it, with a slight upward lift.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity;

import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.Position;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.heap.HEAPMediumcannonProjectile;

public class SensorFuzedMediumcannonProjectile extends HEAPMediumcannonProjectile {
    public static final int SUBMUNITION_COUNT = 2;
    public static final double SUBMUNITION_SPACING = 3.0D;
    private static final double EJECTION_SPREAD_SPEED = 0.24D;
    private static final double EJECTION_RISE_SPEED = 0.16D;
    private static final String LAUNCH_SUBLEVEL_KEY = "FireControlEyeSfmLaunchSubLevel";

    private UUID launchSubLevelId;
    private boolean opened;

    public SensorFuzedMediumcannonProjectile(EntityType<? extends SensorFuzedMediumcannonProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        if (!level().isClientSide()) {
            rememberLaunchSubLevel();
        }
        super.tick();
    }

    private void rememberLaunchSubLevel() {
        // Only the first sub-level found is kept; while none is known, the lookup is repeated
        // every tick.
        if (launchSubLevelId != null) return;
        try {
            SubLevel subLevel = Sable.HELPER.getContaining(this);
            if (subLevel != null) {
                launchSubLevelId = subLevel.getUniqueId();
                // The id is also written under the same key into the entity's persistent data.
                getPersistentData().putUUID(LAUNCH_SUBLEVEL_KEY, launchSubLevelId);
            }
        } catch (Throwable ignored) {
            // The launch sub-level simply stays unknown.
        }
    }

    @Override
    protected void detonate(Position position) {
        if (level().isClientSide()) return;

        // Opening the submunitions replaces the parent's detonation, and the shell is discarded
        // right away.
        openSubmunitions(position);
        discard();
    }

    private void openSubmunitions(Position position) {
        // The flag is set before the finite check, so a non-finite position ends the opening for
        // good, with no retry.
        if (opened || position == null) return;
        opened = true;

        Vec3 center = new Vec3(position.x(), position.y(), position.z());
        if (!isFinite(center)) return;
        Vec3 axis = ejectionAxis();
        for (int i = 0; i < SUBMUNITION_COUNT; i++) {
            // The offsets are centred on zero: with 2 submunitions and spacing 3, i=0 gives
            // (0-0.5)*3 = -1.5 and i=1 gives +1.5, so they end up 3 blocks apart.
            double offset = ((double) i - ((double) SUBMUNITION_COUNT - 1.0D) * 0.5D) * SUBMUNITION_SPACING;
            SensorFuzedSubmunition submunition =
                    CbcModernWarfareCompat.SFM_SUBMUNITION_ENTITY.get().create(level());
            // A failed entity creation skips that submunition but not the rest.
            if (submunition == null) continue;
            Vec3 pos = center.add(axis.scale(offset));
            // Each submunition moves away from the centre at 0.24 along the axis and rises at
            // 0.16. For axis (1,0,0), i=0 gets (-0.24,0.16,0); a middle one with offset 0 would
            // only rise.
            Vec3 velocity = axis.scale(Math.signum(offset) * EJECTION_SPREAD_SPEED)
                    .add(0.0D, EJECTION_RISE_SPEED, 0.0D);
            submunition.setPos(pos.x, pos.y, pos.z);
            submunition.setDeltaMovement(velocity);
            submunition.hasImpulse = true;
            // The submunition stores this velocity as the start of its sink blend, together with
            // the sub-level to ignore.
            submunition.markEjection(velocity, launchSubLevelId);
            level().addFreshEntity(submunition);
        }
    }

    private Vec3 ejectionAxis() {
        Vec3 velocity = getDeltaMovement();
        // Below a speed of 1e-3, or when the velocity is not finite, the axis falls back to
        // straight down.
        if (isFinite(velocity) && velocity.lengthSqr() >= 1.0E-6D) {
            return velocity.normalize();
        }
        return new Vec3(0.0D, -1.0D, 0.0D);
    }

    @Override
    public ItemStack getItem() {
        return new ItemStack(CbcModernWarfareCompat.SFM_MEDIUMCANNON_ROUND.get());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        if (launchSubLevelId != null) {
            compound.putUUID(LAUNCH_SUBLEVEL_KEY, launchSubLevelId);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Old saves without the key leave the id null, and the next tick looks it up again.
        if (compound.hasUUID(LAUNCH_SUBLEVEL_KEY)) {
            launchSubLevelId = compound.getUUID(LAUNCH_SUBLEVEL_KEY);
        }
    }

    private static boolean isFinite(Vec3 vec) {
        return Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }
}
