package com.cytalix.firecontrolcompat.underwater;

import com.cainiao1053.cbcmoreshells.index.CBCMSMunitionPropertiesHandlers;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.FuzedCannonTorpedoProjectile;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.config.TorpedoProjectilePropertiesComponent;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.config.TorpedoProperties;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.FireControlLeadSettings;
import com.cytalix.firecontrolcompat.PhysicsGroups;
import com.cytalix.firecontrolcompat.SonicPulse;
import com.cytalix.firecontrolcompat.sonar.SonarKind;
import com.cytalix.firecontrolcompat.sonar.SonarLog;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.CreateBigCannons;
import rbasamoyai.createbigcannons.config.CBCCfgMunitions;
import rbasamoyai.createbigcannons.config.CBCConfigs;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;
import rbasamoyai.createbigcannons.munitions.ShellExplosion;
import rbasamoyai.createbigcannons.munitions.big_cannon.config.BigCannonFuzePropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.EntityDamagePropertiesComponent;

/**
 * A fired acoustic torpedo. Underwater it swims toward a cruise speed and, once it is far
 * enough from its launch point, listens to the {@link SonarLog} and steers toward the
 * loudest pulse it hears, ignoring pulses that come from the platform it was launched from.
 * Without a contact it either holds a set depth below the surface or floats up.
 */
public class AcousticTorpedoProjectile extends FuzedCannonTorpedoProjectile {

    // ---- drive ---------------------------------------------------------------------

    /** Speed, blocks per tick, the underwater drive pulls the torpedo toward. */
    private static final double SWIM_SPEED = 0.85;
    /** How strongly the speed is pulled toward {@link #SWIM_SPEED}. */
    private static final double MOTOR_DRAG = 0.07;

    /** Damping on vertical speed. */
    private static final double DEPTH_DAMP = 0.16;
    /** Net upward acceleration while underwater. */
    private static final double BUOYANCY = 0.0054;

    // ---- sonar: hearing --------------------------------------------------------------

    /** How far the torpedo hears a pulse, in blocks. */
    protected static final double HEARING_RANGE = 300.0;

    /** How far back, in ticks, the torpedo looks for pulses. */
    protected static final int HEARD_WINDOW_TICKS = 40;
    /** Most pulses read per listen. */
    protected static final int MAX_HEARD = 128;

    // ---- sonar: guidance -------------------------------------------------------------

    /** The torpedo listens for a new contact every this many ticks. */
    protected static final int SEARCH_PERIOD = 2;

    // ---- steering --------------------------------------------------------------------

    /** Full turn rate, radians per tick. */
    private static final double TURN_PER_TICK = Math.toRadians(6.0);
    /** Angle off the contact at which the rudder is fully over. */
    private static final double RUDDER_FULL_ANGLE = Math.toRadians(25.0);
    /** Smallest fraction of the full turn rate used when nearly on the contact. */
    private static final double RUDDER_MIN_FRACTION = 0.25;
    /** Largest climb or dive slope taken toward a contact. */
    private static final double MAX_SLOPE = 0.2;

    // ---- acoustic acuity ---------------------------------------------------------------

    /** Perceived loudness per {@link SonarKind} weight, indexed by the weight's ordinal. */
    private static final double[] LOUDNESS = {
            1.0,
            4.0,
            16.0
    };

    /** Radius around the launch point searched for the launching platform's bodies. */
    private static final double LAUNCH_NEIGHBOURHOOD = 6.0;

    /** Margin used when testing whether a pulse comes from the launching platform. */
    private static final double HULL_INFLATE = 2.0;

    // ---- the run ---------------------------------------------------------------------

    /** Lifetime of the run, ticks. */
    private static final int FUEL_TICKS = 1200;
    /** How long the last contact is kept after nothing more is heard, ticks. */
    private static final int CONTACT_MEMORY_TICKS = 200;
    /** Upward acceleration of a torpedo without a contact that is not holding depth. */
    private static final double FLOAT_LIFT = 0.018;
    /** Damping on vertical speed while floating up. */
    private static final double FLOAT_DAMP = 0.22;

    // ---- depth-keeping ---------------------------------------------------------------

    /** Acceleration per block of depth error. */
    private static final double DEPTH_GAIN = 0.01;
    /** Cap on the depth-keeping acceleration. */
    private static final double DEPTH_HOLD_MAX = 0.015;
    /** How far up the surface is searched for, blocks. */
    private static final int SURFACE_SCAN = 48;

    /** Where the torpedo was launched from. */
    protected Vec3 launchPoint;
    /** Physics bodies of the platform it was launched from; pulses from these are ignored. */
    private Set<UUID> platformBodies = Set.of();

    /** Cached height of the water surface and the tick it was found. */
    private double waterTop = Double.NaN;
    /**
     * Because waterTop starts as NaN, the finite check fails first and the first call always
     * scans, whatever this tick value is.
     */
    private int waterTopTick = Integer.MIN_VALUE;

    // ---- run state -----------------------------------------------------------------

    /** The position of the current contact, or null. */
    protected Vec3 contact;
    /** Whether any contact has been heard. */
    private boolean heardNoise;
    /** The tick the last contact was heard. */
    private int lastHeardTick;
    /** Name of the fitted fuze, for the launch log line. */
    private String fittedFuze = "";

    /** Whether the run holds {@link #cruiseDepth} while it has no contact. */
    private boolean holdDepth = FireControlLeadSettings.torpedoHoldDepth();
    /** Depth below the water surface held while there is no contact, blocks. */
    private double cruiseDepth = FireControlLeadSettings.torpedoDepth();
    /** Distance from the launch point before the torpedo starts listening. */
    private double arming = FireControlLeadSettings.torpedoActivationDistance();

    // ---- construction & rendering --------------------------------------------------

    public AcousticTorpedoProjectile(EntityType<? extends AcousticTorpedoProjectile> type, Level level) {
        super(type, level);
        // setChargePower resets this to the same value, so the run lasts FUEL_TICKS however many
        // charges were loaded.
        ageRemaining = FUEL_TICKS;
    }

    /**
     * Keeps the pulse's kind with its position so the contact log line can name it.
     */
    private record Source(Vec3 position, SonarKind kind) {}

    /** Applies the launch settings, clamped to their allowed ranges. */
    public void applyLaunchSettings(TorpedoLaunchSettings.Values values) {
        // A null leaves the defaults read from FireControlLeadSettings when the field was set.
        if (values == null) return;
        holdDepth = values.holdDepth();
        cruiseDepth = FireControlLeadSettings.clampTorpedoDepth(values.depth());
        arming = FireControlLeadSettings.clampTorpedoActivation(values.activation());
    }

    /** Name used in log lines. */
    protected String logName() { return "acoustic torpedo"; }

    @Override
    public void setFuze(ItemStack fuze) {
        super.setFuze(fuze);
        // Empty when there is no fuze; the launch log then prints "no fuze".
        fittedFuze = fuze == null || fuze.isEmpty() ? "" : fuze.getHoverName().getString();
    }

    @Override
    public void tick() {
        // Guidance runs on the server only, before super.tick, so the steered velocity is the one
        // moved with this tick. Facing is updated on both sides.
        if (!this.level().isClientSide) run();
        if (submerged()) faceTravel();
        super.tick();
        // Pulses start from tick 1; nothing is emitted on the spawn tick.
        if (tickCount > 0) SonicPulse.projectile(this);
    }

    private void run() {
        // The first tick (count 1 once the server has raised it, else 0) also records the launch
        // point and the platform bodies, unless a launch point was already loaded from a save.
        if (tickCount <= 1 && launchPoint == null) rememberPlatform();

        if (tickCount == 1) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] {} launched with {}",
                    logName(), fittedFuze.isEmpty() ? "no fuze" : fittedFuze);
        }
        // 1200 ticks is about 60 seconds at 20 ticks per second.
        if (tickCount > FUEL_TICKS) {
            discard();
            return;
        }
        // Until armed, any contact is dropped, so getForces uses the no-contact branch (hold depth
        // or float up).
        if (!listening()) {
            contact = null;
            return;
        }
        Vec3 target = contact();
        // Out of water there is no steering; the parent's forces apply.
        if (target != null && submerged()) {
            steer(target);
        }
    }

    /** Whether the torpedo is far enough from its launch point to listen. */
    protected boolean listening() {
        // Zero or negative arming, or no launch point (as when loaded from a save without one),
        // means listening at once.
        if (arming <= 0.0 || launchPoint == null) return true;
        return position().distanceTo(launchPoint) >= arming;
    }

    private boolean submerged() {
        // Any failure reading the fluid counts as not submerged, which falls back to the parent's
        // physics.
        try {
            return isInWater() || !level().getFluidState(blockPosition()).isEmpty();
        } catch (Throwable e) {
            return false;
        }
    }

    private void rememberPlatform() {
        try {
            launchPoint = position();
            // Bodies found within LAUNCH_NEIGHBOURHOOD blocks of the launch point. On failure the
            // set is empty, so no pulse is filtered out as the torpedo's own platform.
            platformBodies = PhysicsGroups.motherBody(level(), null, launchPoint, LAUNCH_NEIGHBOURHOOD);
        } catch (Throwable e) {
            platformBodies = Set.of();
        }
    }

    // ---- guidance ------------------------------------------------------------------

    private void steer(Vec3 target) {
        Vec3 motion = getDeltaMovement();
        double speed = motion.length();
        // With almost no motion there is no heading to rotate, so velocity is left alone.
        if (speed < 1.0E-4) return;
        Vec3 toTarget = target.subtract(position());
        if (toTarget.lengthSqr() < 1.0E-8) return;
        // The slope is clamped to MAX_SLOPE: a contact 50 blocks away and 20 below (-0.4) is
        // approached at -0.2, about 11 degrees. A contact straight above or below is not clamped.
        double horizontal = Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z);
        // Limit the climb or dive toward the contact
        Vec3 desired = horizontal < 0.001 ? toTarget.normalize()
                : new Vec3(toTarget.x / horizontal, Mth.clamp(toTarget.y / horizontal, -MAX_SLOPE, MAX_SLOPE),
                        toTarget.z / horizontal).normalize();
        Vec3 heading = motion.scale(1.0 / speed);
        // Only the direction changes; speed is kept.
        setDeltaMovement(turnTowards(heading, desired, rudder(heading, desired)).scale(speed));
        faceTravel();
    }

    private void faceTravel() {
        try {
            Vec3 motion = getDeltaMovement();
            if (motion.lengthSqr() < 1.0E-6) return;
            setOrientation(motion);
            // Marks the motion as changed after the orientation was set from it.
            hasImpulse = true;
        } catch (Throwable ignored) {}
    }

    /** Turn rate for this tick, growing with the angle to the contact. */
    private double rudder(Vec3 heading, Vec3 desired) {
        // Example: 12.5 degrees off gives fraction 0.5, so 3 degrees per tick; 25 degrees or more
        // gives the full 6. Under 6.25 degrees the 0.25 floor gives 1.5 degrees per tick.
        double fraction = Mth.clamp(Math.acos(Mth.clamp(heading.dot(desired), -1.0, 1.0)) / RUDDER_FULL_ANGLE,
                RUDDER_MIN_FRACTION, 1.0);
        return TURN_PER_TICK * fraction;
    }

    /** The current contact: refreshed every {@link #SEARCH_PERIOD} ticks, kept for
     * {@link #CONTACT_MEMORY_TICKS} after it goes quiet. */
    protected Vec3 contact() {
        // On off ticks the cached contact is returned without listening; with a period of 2 that
        // means listening on even ticks only.
        if (tickCount % SEARCH_PERIOD != 0) return contact;
        Source source = listen();
        if (source != null) {
            heardNoise = true;
            lastHeardTick = tickCount;
            // Logs only a new contact or one that moved more than 2 blocks (4.0 is the squared
            // distance).
            if (contact == null || source.position().distanceToSqr(contact) > 4.0) {
                FireControlCompat.LOGGER.info("[firecontrolcompat] {} hears {} {} blocks away",
                        logName(), source.kind(),
                        Math.round(Math.sqrt(source.position().distanceToSqr(position()))));
            }
            contact = source.position();
            return contact;
        }
        // Keeps the last contact for up to 200 ticks after it was last heard. heardNoise stays
        // true once set.
        if (heardNoise && tickCount - lastHeardTick <= CONTACT_MEMORY_TICKS) return contact;
        contact = null;
        return null;
    }

    /** The loudest recent pulse in range that is neither this torpedo's nor its platform's. */
    private Source listen() {
        Source best = null;
        double bestLoudness = 0.0;
        Vec3 here = position();
        try {
            for (SonarLog.Pulse pulse : SonarLog.recent(level(), HEARD_WINDOW_TICKS, MAX_HEARD)) {
                // Skips pulses owned by this torpedo, its own launch bang (logged under "gunfire:"
                // and its UUID) among them.
                if (getUUID().equals(pulse.owner()) || ("gunfire:" + getUUID()).equals(pulse.owner())) continue;
                SonarKind kind = pulse.kind();
                Vec3 pos = pulse.position();
                double distance = pos.distanceTo(here);
                // Pulses under 1 block away are skipped, which also keeps 1/d² away from dividing
                // by zero.
                if (distance < 1.0 || distance > HEARING_RANGE) continue;
                // Clamping sends any extra weight ordinal to the loudest entry.
                int index = Mth.clamp(kind.weight().ordinal(), 0, LOUDNESS.length - 1);
                // Example: weight 2 at 200 blocks (16/40000) ties weight 0 at 50 blocks (1/2500).
                // The strict > below keeps the earlier pulse on a tie.
                double loudness = LOUDNESS[index] / (distance * distance);
                // The platform lookup runs only for a pulse that would win, so most pulses skip
                // it.
                if (loudness > bestLoudness && !isOwnPlatform(pos)) {
                    bestLoudness = loudness;
                    best = new Source(pos, kind);
                }
            }
        } catch (Throwable ignored) {}
        return best;
    }

    /** Whether the position lies in one of the launching platform's bodies. */
    protected boolean isOwnPlatform(Vec3 pos) {
        // Without recorded bodies, no pulse counts as the torpedo's own.
        if (platformBodies.isEmpty()) return false;
        try {
            for (UUID id : PhysicsGroups.bodiesContaining(level(), pos, HULL_INFLATE)) {
                if (platformBodies.contains(id)) return true;
            }
            return false;
        } catch (Throwable e) {
            // A failed lookup treats the pulse as foreign.
            return false;
        }
    }

    /** Rotates {@code from} toward {@code to} by at most {@code maxAngle} radians. */
    private static Vec3 turnTowards(Vec3 from, Vec3 to, double maxAngle) {
        double cos = Mth.clamp(from.dot(to), -1.0, 1.0);
        // Within reach this tick, the heading snaps exactly onto the target direction.
        if (cos >= Math.cos(maxAngle)) return to;
        // Part of the target direction at right angles to the current heading. For exactly
        // opposite vectors it is zero, so any perpendicular is chosen: up × from, or the x axis
        // when heading is vertical.
        Vec3 side = to.subtract(from.scale(cos));
        if (side.lengthSqr() < 1.0E-8) {
            side = new Vec3(0.0, 1.0, 0.0).cross(from);
            if (side.lengthSqr() < 1.0E-8) side = new Vec3(1.0, 0.0, 0.0);
        }
        // Rotates by exactly maxAngle in that plane; normalize absorbs rounding.
        return from.scale(Math.cos(maxAngle)).add(side.normalize().scale(Math.sin(maxAngle))).normalize();
    }

    // ---- physics -------------------------------------------------------------------

    @Override
    protected Vec3 getForces(Vec3 position, Vec3 velocity) {
        if (!submerged()) return super.getForces(position, velocity);
        double speed = velocity.length();
        // Pulls speed toward SWIM_SPEED along the current direction. Example: at 0.5 the push is
        // +0.0245 forward; at 0.85 it is zero. A torpedo at rest gets no drive.
        Vec3 drive = (speed < 1.0E-6 ? Vec3.ZERO : velocity.scale(1.0 / speed))
                .scale(-MOTOR_DRAG * (speed - SWIM_SPEED));
        if (contact == null) {
            if (holdDepth) {
                return new Vec3(drive.x, drive.y + cruiseLift(position, velocity.y), drive.z);
            }
            // Away from the surface, the steady rise is about FLOAT_LIFT / FLOAT_DAMP = 0.082
            // blocks per tick. At the surface, lift drops to BUOYANCY.
            double lift = atSurface() ? BUOYANCY : FLOAT_LIFT;
            return new Vec3(drive.x, drive.y + lift - FLOAT_DAMP * velocity.y, drive.z);
        }
        // With a contact, vertical speed settles near BUOYANCY / DEPTH_DAMP, about 0.034 up,
        // unless steering changes it.
        return new Vec3(drive.x, drive.y + BUOYANCY - DEPTH_DAMP * velocity.y, drive.z);
    }

    private boolean atSurface() {
        try {
            // Counts as at the surface when the block above holds no fluid. A failure counts as
            // below the surface.
            return level().getFluidState(blockPosition().above()).isEmpty();
        } catch (Throwable e) {
            return false;
        }
    }

    /** Vertical acceleration that holds {@link #cruiseDepth} below the water surface. */
    private double cruiseLift(Vec3 position, double verticalSpeed) {
        double top = waterTop();
        // Without a surface found within SURFACE_SCAN, only buoyancy and damping apply.
        if (!Double.isFinite(top)) return BUOYANCY - DEPTH_DAMP * verticalSpeed;
        // Example: surface 63, depth 4, y 57.5 gives 1.5 blocks low and 0.015 up, the cap. Any
        // error past 1.5 blocks saturates.
        return Mth.clamp((top - cruiseDepth - position.y) * DEPTH_GAIN, -DEPTH_HOLD_MAX, DEPTH_HOLD_MAX)
                - DEPTH_DAMP * verticalSpeed;
    }

    /** Height of the first non-water block above the torpedo, cached for a few ticks. */
    private double waterTop() {
        // A found surface is reused for 5 ticks. A NaN result is rescanned on every call.
        if (Double.isFinite(waterTop) && tickCount - waterTopTick < 5) return waterTop;
        waterTopTick = tickCount;
        double top = Double.NaN;
        try {
            BlockPos pos = blockPosition();
            // Checks the torpedo's own block and up to 48 above. NaN if all of them hold fluid.
            for (int i = 0; i <= SURFACE_SCAN; i++) {
                BlockPos above = pos.above(i);
                if (level().getFluidState(above).isEmpty()) {
                    top = above.getY();
                    break;
                }
            }
        } catch (Throwable ignored) {}
        waterTop = top;
        return top;
    }

    // ---- misc overrides --------------------------------------------------------------

    protected boolean onImpactFluid(ProjectileContext ctx, BlockState blockState, FluidState fluidState,
            Vec3 impactPos, BlockHitResult result) {
        // Always false for fluid hits; underwater motion comes from getForces and steering
        // instead.
        return false;
    }

    protected void detonate(Position position) {
        TorpedoProperties properties = getAllProperties();
        // Damage powers come from the torpedo properties; the server's damage restriction setting
        // picks how the blast treats blocks.
        ShellExplosion explosion = new ShellExplosion(level(), this, indirectArtilleryFire(false), position.x(),
                position.y(), position.z(), properties.explosion().blockDamagePower(),
                properties.explosion().entityDamagePower(), false,
                ((CBCCfgMunitions.GriefState) CBCConfigs.server().munitions.damageRestriction.get())
                        .explosiveInteraction());
        CreateBigCannons.handleCustomExplosion(level(), explosion);
    }

    /**
     * Always the acoustic torpedo block facing north, for the airdropped type too.
     */
    public BlockState getRenderedBlockState() {
        return AcousticTorpedoes.ACOUSTIC_TORPEDO.get().defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.NORTH);
    }

    protected BigCannonFuzePropertiesComponent getFuzeProperties() {
        return getAllProperties().fuze();
    }

    protected TorpedoProjectilePropertiesComponent getBigCannonProjectileProperties() {
        return getAllProperties().torpedoProperties();
    }

    public void setChargePower(float power) {
        float maxCharges = getAllProperties().maxCharges();
        // A negative maxCharges means no limit.
        tooManyCharges = maxCharges >= 0.0F && power > maxCharges;
        ageRemaining = FUEL_TICKS;
    }

    public EntityDamagePropertiesComponent getDamageProperties() {
        return getAllProperties().damage();
    }

    protected BallisticPropertiesComponent getBallisticProperties() {
        return getAllProperties().ballistics();
    }

    protected TorpedoProperties getAllProperties() {
        // Both entity types are bound to this handler in registerProjectileHandlers; the cast
        // relies on that.
        return (TorpedoProperties) CBCMSMunitionPropertiesHandlers.TORPEDO_PROJECTILE.getPropertiesOf(this);
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // No launch point exists before the first tick, so none is written.
        if (launchPoint != null) {
            tag.putDouble("LaunchX", launchPoint.x);
            tag.putDouble("LaunchY", launchPoint.y);
            tag.putDouble("LaunchZ", launchPoint.z);
        }
        tag.putLongArray("PlatformBodies", pack(platformBodies));
        tag.putBoolean("TorpedoHoldDepth", holdDepth);
        tag.putDouble("TorpedoCruiseDepth", cruiseDepth);
        tag.putDouble("TorpedoArming", arming);
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("LaunchX"))
            launchPoint = new Vec3(tag.getDouble("LaunchX"), tag.getDouble("LaunchY"), tag.getDouble("LaunchZ"));
        // A missing or short array gives an empty set.
        platformBodies = unpack(tag.getLongArray("PlatformBodies"));
        // A missing key reads as false. Depth and arming instead keep their current values when
        // absent, and are then clamped.
        holdDepth = tag.getBoolean("TorpedoHoldDepth");
        cruiseDepth = FireControlLeadSettings.clampTorpedoDepth(tag.contains("TorpedoCruiseDepth")
                ? tag.getDouble("TorpedoCruiseDepth") : cruiseDepth);
        arming = FireControlLeadSettings.clampTorpedoActivation(tag.contains("TorpedoArming")
                ? tag.getDouble("TorpedoArming") : arming);
    }

    private static long[] pack(Set<UUID> ids) {
        // Two longs per UUID, most significant bits first.
        long[] out = new long[ids.size() * 2];
        int i = 0;
        for (var id : ids) { out[i++] = id.getMostSignificantBits(); out[i++] = id.getLeastSignificantBits(); }
        return out;
    }

    private static Set<UUID> unpack(long[] longs) {
        // Pairs are read while two longs remain; a trailing odd long is ignored.
        if (longs == null || longs.length < 2) return Set.of();
        Set<UUID> ids = new LinkedHashSet<>();
        for (int i = 0; i + 1 < longs.length; i += 2) ids.add(new UUID(longs[i], longs[i + 1]));
        return ids;
    }
}
