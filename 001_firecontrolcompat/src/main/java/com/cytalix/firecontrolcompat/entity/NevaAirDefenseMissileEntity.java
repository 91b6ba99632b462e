/*
 * Speeds up and steers every live server-side Neva missile flagged as guided in its persistent
 * data, once per call to scaleGuidedVelocity. Missiles join a weakly held registry in the
 * constructor and leave it in remove. Each call multiplies the current world velocity and caps it
 * at TOP_SPEED, then turns the heading toward a radar contact found through the controller
 * recorded in the same persistent data. Velocity is read and written through MianbaoMissileCompat
 * rather than the entity's own motion.
 */
package com.cytalix.firecontrolcompat.entity;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.BeamMissileRegistry;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class NevaAirDefenseMissileEntity extends BeamRidingMissileEntity {
    public static final double TOP_SPEED = 34.03;
    public static final double SPEED_SCALE = 1.499;
    private static final double EXTRA_STEER_DEGREES = 7.5;
    /**
     * Weak keys let a missile that never passes through remove still drop out of the set once
     * nothing else references it.
     */
    private static final Set<NevaAirDefenseMissileEntity> ACTIVE = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public NevaAirDefenseMissileEntity(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        ACTIVE.add(this);
    }

    public static void scaleGuidedVelocity() {
        // Iterating a Collections.synchronizedSet needs a manual lock on the set itself, or a
        // concurrent add or remove could break the iteration.
        synchronized (ACTIVE) {
            for (NevaAirDefenseMissileEntity missile : ACTIVE) {
                if (missile == null || missile.isRemoved() || !missile.isAlive() || missile.level().isClientSide())
                    continue;
                CompoundTag data = missile.getPersistentData();
                boolean guided = data.getBoolean("CreateFireControlAaGuided")
                        || data.getBoolean("CreateFireControlDisplayGuided");
                if (!guided)
                    continue;
                Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(missile);
                double speed = velocity.length();
                if (speed < 1.0E-8)
                    continue;
                // The factor is the smaller of 1.499 and TOP_SPEED/speed. A speed of 10 becomes
                // 14.99, a speed of 30 becomes 34.03, and anything above 34.03 is cut down to
                // 34.03. Repeated calls compound this until the cap is reached.
                Vec3 scaledVelocity = velocity.scale(Math.min(SPEED_SCALE, TOP_SPEED / speed));
                Vec3 targetCenter = missile.firecontrolcompat$aaTargetCenter();
                if (targetCenter != null) {
                    Vec3 toTarget = targetCenter.subtract(MianbaoMissileCompat.getWorldPosition(missile));
                    if (toTarget.lengthSqr() >= 1.0E-8) {
                        Vec3 current = scaledVelocity.normalize();
                        Vec3 target = toTarget.normalize();
                        double angle = Math.acos(Mth.clamp(current.dot(target), -1.0, 1.0));
                        // Skipping tiny angles avoids dividing by a near-zero angle when the
                        // missile is already on course.
                        if (angle > 1.0E-6) {
                            // This is the blend fraction from the current heading to the target
                            // heading. A 30-degree error gives 0.25, while any error of 7.5
                            // degrees or less gives 1, so the heading snaps straight onto the
                            // target.
                            double turn = Math.min(Math.toRadians(EXTRA_STEER_DEGREES), angle) / angle;
                            Vec3 steered = current.scale(1.0 - turn).add(target.scale(turn));
                            if (steered.lengthSqr() >= 1.0E-8)
                                scaledVelocity = steered.normalize().scale(scaledVelocity.length());
                        }
                    }
                }
                MianbaoMissileCompat.setWorldVelocity(missile, scaledVelocity);
            }
        }
    }

    /**
     * Returns null unless the AA-guided flag and a target UUID are stored, the recorded controller
     * is found loaded, and that controller still holds a contact with that UUID.
     */
    private Vec3 firecontrolcompat$aaTargetCenter() {
        CompoundTag data = this.getPersistentData();
        if (!data.getBoolean("CreateFireControlAaGuided") || !data.hasUUID("CreateFireControlAaTarget"))
            return null;
        try {
            UUID targetId = data.getUUID("CreateFireControlAaTarget");
            BlockPos ctrl = BlockPos.of(data.getLong("CreateFireControlAaController"));
            boolean ctrlKnown = data.getBoolean("CreateFireControlAaControllerSubLevelKnown");
            UUID ctrlSl = data.hasUUID("CreateFireControlAaControllerSubLevel")
                    ? data.getUUID("CreateFireControlAaControllerSubLevel") : null;
            StabilizerControllerBlockEntity c = ControllerTracker.findLoadedForMissile(this, ctrl, ctrlSl, ctrlKnown);
            if (c == null)
                return null;
            StabilizerControllerBlockEntity.RadarContact contact = c.getRadarContact(targetId);
            return contact == null ? null : contact.center();
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    protected Item missileItem() {
        return BeamMissileRegistry.NEVA_MISSILE.get();
    }

    @Override
    protected Vec3 guidancePoint() {
        return null;
    }

    @Override
    protected double guidanceSpeed() {
        return TOP_SPEED;
    }

    @Override
    protected float explosionStrength() {
        return 48f;
    }

    @Override
    protected boolean hasSafetyFuse() {
        return true;
    }

    @Override
    protected boolean hasLaunchBoost() {
        return false;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Leaving the registry first stops scaleGuidedVelocity from touching the missile during or
        // after removal.
        ACTIVE.remove(this);
        super.remove(reason);
    }
}
