package com.cytalix.firecontrolcompat.entity;

import com.cytalix.firecontrolcompat.BeamMissileRegistry;
import com.cytalix.firecontrolcompat.IrAtgm;
import com.cytalix.firecontrolcompat.IrSeekerSession;
import com.cytalix.firecontrolcompat.PhysicsGroups;
import com.cytalix.firecontrolcompat.ShaolibBridge;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Infrared homing round: flies at the target its seeker holds and goes off within {@link #FUSE_RADIUS} of it. The
 * seeker holds a locked entity (followed while it lives) and otherwise the last position seen.
 */
public class InfraredMissileEntity extends BeamRidingMissileEntity {
    /** Proximity fuse radius around the tracked target, in blocks. */
    public static final double FUSE_RADIUS = 3.0D;
    public static final String TARGET_ENTITY_TAG = "firecontrolcompat:ir_target";
    public static final String TARGET_SUB_LEVEL_TAG = "firecontrolcompat:ir_target_sub_level";
    public static final String TARGET_SHAOLIB_TAG = "firecontrolcompat:ir_target_shaolib";
    public static final String TARGET_X_TAG = "firecontrolcompat:ir_target_x";
    public static final String TARGET_Y_TAG = "firecontrolcompat:ir_target_y";
    public static final String TARGET_Z_TAG = "firecontrolcompat:ir_target_z";

    public InfraredMissileEntity(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** Whether the seeker can see this entity: a live, non-spectator body, or another mod's round in flight. */
    public static boolean isSeekerTarget(Entity entity) {
        if (entity == null || entity.isRemoved() || !entity.isAlive() || entity.isSpectator()) {
            return false;
        }
        if (entity instanceof LivingEntity) {
            return true;
        }
        return entity instanceof BeamRidingMissileEntity round && !(round instanceof InfraredMissileEntity)
                && !round.firecontrolcompat$isMounted();
    }

    /** A new round takes the seeker lock handed over to the launcher it left, if any. */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level() instanceof ServerLevel server && firecontrolcompat$launchSource() != null) {
            IrSeekerSession.Lock lock = IrSeekerSession.takeHandOver(server, firecontrolcompat$launchSource());
            if (lock != null) {
                lockTarget(lock.entity(), lock.position());
                CompoundTag data = getPersistentData();
                if (lock.subLevel() != null) {
                    data.putUUID(TARGET_SUB_LEVEL_TAG, lock.subLevel());
                }
                if (lock.shaolib() != null) {
                    data.putUUID(TARGET_SHAOLIB_TAG, lock.shaolib());
                }
            }
        }
    }

    /** An IR-ATGM turns within its flight phase's limit; other rounds within the default. */
    @Override
    protected double turnLimitDegrees() {
        double limit = IrAtgm.turnLimitDegrees(this);
        return limit < 0.0D ? super.turnLimitDegrees() : limit;
    }

    @Override
    protected void onSteer(Vec3 from, Vec3 to, double wantedDegrees, double limitDegrees) {
        IrAtgm.reportSteer(this, from, to, wantedDegrees, limitDegrees);
    }

    /** Locks the seeker on an entity, last seen at the position. */
    public void lockTarget(UUID entity, Vec3 position) {
        CompoundTag data = getPersistentData();
        if (entity != null) {
            data.putUUID(TARGET_ENTITY_TAG, entity);
        }
        if (position != null) {
            rememberTarget(position);
        }
    }

    private void rememberTarget(Vec3 position) {
        CompoundTag data = getPersistentData();
        data.putDouble(TARGET_X_TAG, position.x);
        data.putDouble(TARGET_Y_TAG, position.y);
        data.putDouble(TARGET_Z_TAG, position.z);
    }

    /**
     * Where the seeker's target is: the centre of the live locked entity, structure (sub-level) or Shaolib target, else
     * its last seen position, else null.
     */
    protected Vec3 trackedTargetPosition() {
        CompoundTag data = getPersistentData();
        if (level() instanceof ServerLevel server) {
            Vec3 live = null;
            if (data.hasUUID(TARGET_ENTITY_TAG)) {
                Entity target = server.getEntity(data.getUUID(TARGET_ENTITY_TAG));
                live = target != null && target.isAlive() ? target.getBoundingBox().getCenter() : null;
            } else if (data.hasUUID(TARGET_SUB_LEVEL_TAG)) {
                SubLevel body = PhysicsGroups.resolve(server, data.getUUID(TARGET_SUB_LEVEL_TAG));
                live = body == null || body.boundingBox() == null ? null : body.boundingBox().toMojang().getCenter();
            } else if (data.hasUUID(TARGET_SHAOLIB_TAG)) {
                live = ShaolibBridge.position(data.getUUID(TARGET_SHAOLIB_TAG));
            }
            if (live != null) {
                rememberTarget(live);
                return live;
            }
        }
        if (!data.contains(TARGET_X_TAG)) {
            return null;
        }
        return new Vec3(data.getDouble(TARGET_X_TAG), data.getDouble(TARGET_Y_TAG), data.getDouble(TARGET_Z_TAG));
    }

    @Override
    protected Vec3 guidancePoint() {
        return trackedTargetPosition();
    }

    @Override
    protected double guidanceSpeed() {
        return 4.0D;
    }

    @Override
    protected Item missileItem() {
        return BeamMissileRegistry.INFRARED_MISSILE.get();
    }

    /** Flight ticks after which the round self-destructs. */
    protected int maxLifetimeTicks() {
        return 400;
    }

    /** Ticks of existence after which the round is removed, flown or not. */
    protected int maxAgeTicks() {
        return 600;
    }

    @Override
    protected int maxFlightTicks() {
        return maxLifetimeTicks();
    }

    @Override
    public void tick() {
        if (!level().isClientSide() && tickCount >= maxAgeTicks()) {
            discard();
            return;
        }
        super.tick();
    }

    @Override
    public void firecontrolcompat$mathTick(ServerLevel level) {
        super.firecontrolcompat$mathTick(level);
        if (isRemoved()) {
            return;
        }
        Vec3 target = trackedTargetPosition();
        if (target != null && safetyFuseArmed(this) && passesWithin(target, FUSE_RADIUS)) {
            detonate(target, "proximity");
        }
    }

    /** Whether this tick's flight segment comes within the radius of the point. */
    private boolean passesWithin(Vec3 point, double radius) {
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        Vec3 segment = to.subtract(from);
        double lengthSqr = segment.lengthSqr();
        double t = lengthSqr < 1.0E-9D ? 0.0D : Math.max(0.0D, Math.min(1.0D, point.subtract(from).dot(segment) / lengthSqr));
        return from.add(segment.scale(t)).distanceToSqr(point) <= radius * radius;
    }
}
