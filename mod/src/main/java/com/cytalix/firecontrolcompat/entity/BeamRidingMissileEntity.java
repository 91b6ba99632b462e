package com.cytalix.firecontrolcompat.entity;

import com.cytalix.firecontrolcompat.BeamLeadMark;
import com.cytalix.firecontrolcompat.BeamMissileRegistry;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.HeavyAaNav;
import com.cytalix.firecontrolcompat.missile.InFlightRounds;
import com.cytalix.firecontrolcompat.missile.MathGuidedMissiles;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Base of the mod's guided rounds: a gravity-free arrow that flies toward its {@link #guidancePoint()} (when it has
 * one) at {@link #guidanceSpeed()}, turning at most {@link #TURN_DEGREES} per tick, and detonates on impact, on its
 * proximity fuse or when its flight time runs out. The safety fuse keeps the warhead inert for the first
 * {@link #SAFETY_FUSE_TICKS} ticks of flight. Rounds without a guidance point keep their velocity; the fire-control
 * mod's own guidance steers them.
 */
public class BeamRidingMissileEntity extends AbstractArrow implements GeoEntity, ItemSupplier {
    /** Flight ticks before the warhead can go off. */
    public static final int SAFETY_FUSE_TICKS = 10;
    /** Flight ticks of the launch boost. */
    public static final int LAUNCH_BOOST_TICKS = 20;
    /** Speed factor per tick while boosting, up to the guidance speed. */
    public static final double LAUNCH_BOOST_FACTOR = 1.15D;
    /** Largest turn toward the guidance point per tick, in degrees. */
    public static final double TURN_DEGREES = 10.0D;
    /** Flight ticks after which a round self-destructs. */
    public static final int MAX_FLIGHT_TICKS = 600;

    private static final String FLIGHT_TICKS_TAG = "firecontrolcompat:flight_ticks";
    private static final String LAUNCH_SOURCE_TAG = "firecontrolcompat:launch_source";
    private static final String LAUNCH_SUB_LEVEL_TAG = "firecontrolcompat:launch_sub_level";
    private static final String FUSE_REPORT_TAG = "firecontrolcompat:fuse_reported";

    private final AnimatableInstanceCache geckolibCache = GeckoLibUtil.createInstanceCache(this);
    private boolean mounted;
    private boolean detonating;

    public BeamRidingMissileEntity(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        setNoGravity(true);
        pickup = Pickup.DISALLOWED;
    }

    /** The item this round is drawn as and drops as. */
    protected Item missileItem() {
        return BeamMissileRegistry.BEAM_RIDING_MISSILE.get();
    }

    /** Where the round steers this tick, or null to keep its course. */
    protected Vec3 guidancePoint() {
        return null;
    }

    /** Cruise speed in blocks per tick while guided. */
    protected double guidanceSpeed() {
        return 3.0D;
    }

    protected float explosionStrength() {
        return 4.0F;
    }

    protected boolean hasSafetyFuse() {
        return true;
    }

    protected boolean hasLaunchBoost() {
        return true;
    }

    /** Flight ticks after which the round self-destructs. */
    protected int maxFlightTicks() {
        return MAX_FLIGHT_TICKS;
    }

    @Override
    public ItemStack getItem() {
        return new ItemStack(missileItem());
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return getItem();
    }

    /** On the server a new round is tracked for interception and takes the lead mark the launch armed, if any. */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level() instanceof ServerLevel) {
            InFlightRounds.track(this);
            BeamLeadMark.applyTo(this);
        }
    }

    @Override
    public void tick() {
        if (mounted || MathGuidedMissiles.isMathGuided(this)) {
            // A round shown on a rail neither flies nor ages; a mathematical round is flown by the manager.
            return;
        }
        if (level() instanceof ServerLevel server) {
            HeavyAaNav.report(this);
            firecontrolcompat$mathTick(server);
            if (isRemoved()) {
                return;
            }
        }
        super.tick();
        firecontrolcompat$accumulateFlight();
        firecontrolcompat$faceMotion();
        if (inGround && !level().isClientSide()) {
            detonate(position(), "impact");
        }
    }

    /** A round that strikes an entity detonates at the point of contact. */
    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (!level().isClientSide()) {
            detonate(result.getLocation(), "impact");
        }
    }

    /**
     * One guidance step without moving: the flight-time limit, the course toward the guidance point and the launch
     * boost. Mathematical flight calls this and moves the round itself.
     */
    public void firecontrolcompat$mathTick(ServerLevel level) {
        if (mounted || isRemoved()) {
            return;
        }
        if (flightTicks() >= maxFlightTicks()) {
            detonate(position(), "lifetime");
            return;
        }
        Vec3 velocity = getDeltaMovement();
        double speed = velocity.length();
        Vec3 aim = guidancePoint();
        if (aim != null) {
            Vec3 toward = aim.subtract(position());
            if (toward.lengthSqr() > 1.0E-8D) {
                Vec3 goal = toward.normalize();
                Vec3 direction = speed > 1.0E-8D ? velocity.scale(1.0D / speed) : goal;
                double limit = turnLimitDegrees();
                Vec3 turned = turnToward(direction, goal, limit);
                onSteer(direction, turned, Math.toDegrees(Math.acos(Mth.clamp(direction.dot(goal), -1.0D, 1.0D))), limit);
                velocity = turned.scale(boostedSpeed(speed));
            }
        } else if (hasLaunchBoost() && flightTicks() < LAUNCH_BOOST_TICKS && speed > 1.0E-8D) {
            velocity = velocity.scale(boostedSpeed(speed) / speed);
        }
        setDeltaMovement(velocity);
    }

    /** The largest turn per tick, in degrees. */
    protected double turnLimitDegrees() {
        return TURN_DEGREES;
    }

    /** One steering step was taken: from the old to the new direction, of the wanted angle, within the limit. */
    protected void onSteer(Vec3 from, Vec3 to, double wantedDegrees, double limitDegrees) {
    }

    /**
     * Turns the round toward its lead point ({@link BeamLeadMark#leadPoint}) by at most its turn limit, keeping its
     * speed; without a lead point it keeps its course.
     */
    public void firecontrolcompat$steerAdoptedLead() {
        if (isRemoved() || level().isClientSide()) {
            return;
        }
        Vec3 aim = BeamLeadMark.leadPoint(this);
        Vec3 velocity = getDeltaMovement();
        double speed = velocity.length();
        if (aim == null || speed < 1.0E-8D) {
            return;
        }
        Vec3 toward = aim.subtract(position());
        if (toward.lengthSqr() < 1.0E-8D) {
            return;
        }
        setDeltaMovement(turnToward(velocity.scale(1.0D / speed), toward.normalize(), turnLimitDegrees()).scale(speed));
    }

    /** The speed for this tick: boosted toward the guidance speed during the launch boost, else the guidance speed. */
    private double boostedSpeed(double current) {
        double target = guidanceSpeed();
        if (hasLaunchBoost() && flightTicks() < LAUNCH_BOOST_TICKS && current > 1.0E-8D) {
            return Math.min(target, current * LAUNCH_BOOST_FACTOR);
        }
        return target;
    }

    /** Turns the unit direction toward the unit goal by at most the limit, in degrees. */
    static Vec3 turnToward(Vec3 direction, Vec3 goal, double limitDegrees) {
        double angle = Math.acos(Mth.clamp(direction.dot(goal), -1.0D, 1.0D));
        double limit = Math.toRadians(limitDegrees);
        if (limitDegrees < 0.0D || angle <= limit || angle < 1.0E-9D) {
            return goal;
        }
        // Spherical interpolation by limit/angle keeps the turn exactly at the limit.
        double t = limit / angle;
        double sin = Math.sin(angle);
        if (sin < 1.0E-9D) {
            // Straight behind: any perpendicular will do, so turn through the horizontal.
            Vec3 side = new Vec3(-direction.z, 0.0D, direction.x);
            if (side.lengthSqr() < 1.0E-9D) side = new Vec3(1.0D, 0.0D, 0.0D);
            return direction.scale(Math.cos(limit)).add(side.normalize().scale(Math.sin(limit))).normalize();
        }
        double a = Math.sin((1.0D - t) * angle) / sin;
        double b = Math.sin(t * angle) / sin;
        return direction.scale(a).add(goal.scale(b)).normalize();
    }

    /** Counts one tick of flight. */
    public void firecontrolcompat$accumulateFlight() {
        getPersistentData().putInt(FLIGHT_TICKS_TAG, flightTicks() + 1);
    }

    /** Ticks this round has flown. */
    public int flightTicks() {
        return getPersistentData().getInt(FLIGHT_TICKS_TAG);
    }

    /** Asks for the round's motion to be sent to the players that see it. */
    public void firecontrolcompat$broadcastRemoteState() {
        hasImpulse = true;
    }

    private void firecontrolcompat$faceMotion() {
        Vec3 v = getDeltaMovement();
        if (v.lengthSqr() < 1.0E-8D) {
            return;
        }
        xRotO = getXRot();
        yRotO = getYRot();
        double horizontal = Math.sqrt(v.x * v.x + v.z * v.z);
        // Entity rotation: yaw 0 faces +z, and a climbing round has a negative pitch.
        setYRot((float) (Mth.atan2(-v.x, v.z) * (180.0D / Math.PI)));
        setXRot((float) (-Mth.atan2(v.y, horizontal) * (180.0D / Math.PI)));
    }

    /**
     * Sets the warhead off at the point, once: an armed warhead explodes with {@link #explosionStrength()}, an unarmed
     * one is only removed.
     */
    public void detonate(Vec3 point, String reason) {
        if (level().isClientSide()) {
            return;
        }
        boolean armed = safetyFuseArmed(this);
        if (!firecontrolcompat$beginDetonation()) {
            return;
        }
        Vec3 at = point == null ? position() : point;
        if (armed) {
            level().explode(this, at.x, at.y, at.z, explosionStrength(), Level.ExplosionInteraction.MOB);
        } else {
            reportSafetyFuse(this, reason);
        }
        FireControlCompat.LOGGER.info("[firecontrolcompat] missile detonated type={} reason={} armed={} at={}",
                getType(), reason, armed, at);
        discard();
    }

    /** True the first time a detonation starts; false once one has started or the round is gone. */
    protected boolean firecontrolcompat$beginDetonation() {
        if (detonating || isRemoved()) {
            return false;
        }
        detonating = true;
        return true;
    }

    /** Whether the warhead of this entity can go off: always, unless it is one of these rounds still in its safety time. */
    public static boolean safetyFuseArmed(Entity entity) {
        if (!(entity instanceof BeamRidingMissileEntity missile)) {
            return true;
        }
        return !missile.hasSafetyFuse() || missile.flightTicks() >= SAFETY_FUSE_TICKS;
    }

    /** Logs, once per round and reason, that its safety fuse kept it inert. */
    public static void reportSafetyFuse(Entity entity, String reason) {
        if (!(entity instanceof BeamRidingMissileEntity missile) || safetyFuseArmed(entity)) {
            return;
        }
        CompoundTag reported = missile.getPersistentData().getCompound(FUSE_REPORT_TAG);
        if (reported.getBoolean(String.valueOf(reason))) {
            return;
        }
        reported.putBoolean(String.valueOf(reason), true);
        missile.getPersistentData().put(FUSE_REPORT_TAG, reported);
        FireControlCompat.LOGGER.info("[firecontrolcompat] safety fuse: round={} reason={} flight={} of {}",
                missile.getId(), reason, missile.flightTicks(), SAFETY_FUSE_TICKS);
    }

    /**
     * Where a round leaving {@code from} at its guidance speed meets a target now at {@code trackedCenter} moving
     * with {@code velocity} per tick, or null when it cannot within {@code maxFlightTicks}.
     */
    public Vec3 interceptionPoint(Vec3 from, Vec3 trackedCenter, Vec3 velocity, double maxFlightTicks) {
        if (from == null || trackedCenter == null) {
            return null;
        }
        Vec3 v = velocity == null ? Vec3.ZERO : velocity;
        double speed = Math.max(guidanceSpeed(), getDeltaMovement().length());
        Vec3 d = trackedCenter.subtract(from);
        // |d + v t| = speed t  gives  (v.v - s^2) t^2 + 2 (d.v) t + d.d = 0.
        double a = v.dot(v) - speed * speed;
        double b = 2.0D * d.dot(v);
        double c = d.dot(d);
        double t;
        if (Math.abs(a) < 1.0E-9D) {
            if (Math.abs(b) < 1.0E-9D) {
                return null;
            }
            t = -c / b;
        } else {
            double disc = b * b - 4.0D * a * c;
            if (disc < 0.0D) {
                return null;
            }
            double root = Math.sqrt(disc);
            double t1 = (-b - root) / (2.0D * a);
            double t2 = (-b + root) / (2.0D * a);
            t = Math.min(t1, t2) > 0.0D ? Math.min(t1, t2) : Math.max(t1, t2);
        }
        if (!(t > 0.0D) || t > maxFlightTicks) {
            return null;
        }
        return trackedCenter.add(v.scale(t));
    }

    public boolean firecontrolcompat$isMounted() {
        return mounted;
    }

    public void firecontrolcompat$setMounted(boolean mounted) {
        this.mounted = mounted;
    }

    /** Remembers the launcher block this round left from. */
    public void markLaunchSource(BlockPos pos) {
        if (pos != null) {
            getPersistentData().putLong(LAUNCH_SOURCE_TAG, pos.asLong());
        }
    }

    public BlockPos firecontrolcompat$launchSource() {
        CompoundTag data = getPersistentData();
        return data.contains(LAUNCH_SOURCE_TAG) ? BlockPos.of(data.getLong(LAUNCH_SOURCE_TAG)) : null;
    }

    /** Remembers the sub-level that carried the launcher. */
    public void firecontrolcompat$markLaunchSubLevel(UUID subLevel) {
        if (subLevel != null) {
            getPersistentData().putUUID(LAUNCH_SUB_LEVEL_TAG, subLevel);
        }
    }

    public UUID firecontrolcompat$launchSubLevel() {
        CompoundTag data = getPersistentData();
        return data.hasUUID(LAUNCH_SUB_LEVEL_TAG) ? data.getUUID(LAUNCH_SUB_LEVEL_TAG) : null;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geckolibCache;
    }
}
