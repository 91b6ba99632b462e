/*
 * Keeps a sonar block's controller binding, its clamped settings and the results of its last
 * sweep. On the server, serverTick hands off to tick, which runs sweep once every SWEEP_PERIOD
 * game ticks. Each sweep works out the dish's root-frame position and beam axis and collects the
 * bodies of the sonar's own hull to ignore. In active mode it also logs and pulses a ping, then
 * replaces the cached contacts with what SonarScanner returns. onLoad registers the entity with
 * SonarTracker on the server and setRemoved unregisters it, and ownBodies relies on that
 * registration. Every setter and the NBT loader pass values through the static clamp methods, so
 * stored settings stay within their MIN and MAX bounds.
 */
package com.cytalix.firecontrolcompat.sonar;

import com.cytalix.firecontrolcompat.PhysicsGroups;
import com.cytalix.firecontrolcompat.SubLevelPositions;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * The sonar block's state.
 * <p>
 * On the server it sweeps every {@value #SWEEP_PERIOD} ticks and caches the contacts it found,
 * together with the dish position and beam axis of that sweep.
 */
public class SonarBlockEntity extends BlockEntity {
    /**
     * Bounds and defaults for the clamp methods below. A non-finite input falls back to the
     * matching default, except for HUD position, which falls back to MIN_HUD.
     */
    public static final double DEFAULT_RANGE = 1500.0;
    public static final double MIN_RANGE = 100.0;
    public static final double MAX_RANGE = 3000.0;
    public static final double DEFAULT_ANGLE = 90.0;
    public static final double MIN_ANGLE = 5.0;
    public static final double MAX_ANGLE = 180.0;
    public static final double DEFAULT_ELEVATION = 90.0;
    public static final double MIN_ELEVATION = 0.0;
    public static final double MAX_ELEVATION = 90.0;
    public static final double DEFAULT_HUD_X = 1.0;
    public static final double DEFAULT_HUD_Y = 1.0;
    public static final double MIN_HUD = 0.0;
    public static final double MAX_HUD = 100.0;
    public static final double DEFAULT_HUD_SCALE = 100.0;
    public static final double MIN_HUD_SCALE = 40.0;
    public static final double MAX_HUD_SCALE = 180.0;
    public static final int MAX_NAME = 16;

    /**
     * tick sweeps only when the game time is a multiple of this, so every sonar in a level sweeps
     * on the same ticks.
     */
    private static final int SWEEP_PERIOD = 10;

    /**
     * Null means unbound, and isBound tests only this field. controllerSubLevel is written to NBT
     * only while this is set.
     */
    private BlockPos controllerPos;
    private UUID controllerSubLevel;
    private double range = DEFAULT_RANGE;
    private double halfAngle = DEFAULT_ANGLE;
    private double elevationUp = DEFAULT_ELEVATION;
    private double elevationDown = DEFAULT_ELEVATION;
    private boolean activeMode;
    private double hudX = DEFAULT_HUD_X;
    private double hudY = DEFAULT_HUD_Y;
    private double hudScale = DEFAULT_HUD_SCALE;
    private String name = "";

    /**
     * Sweep cache. It is not saved to NBT, so after a load the contacts are empty, the origin is
     * zero and the axis points north until the first sweep.
     */
    private List<SonarContact> contacts = List.of();
    private Vec3 origin = Vec3.ZERO;
    private Vec3 forward = new Vec3(0, 0, -1);

    public SonarBlockEntity(BlockPos pos, BlockState state) {
        super(SonarBlocks.SONAR_BE.get(), pos, state);
    }

    /**
     * The static generic signature lets this serve as a block entity ticker, and the instanceof
     * check ignores any other block entity passed in.
     */
    public static <T extends BlockEntity> void serverTick(Level level, BlockPos pos, BlockState state, T blockEntity) {
        if (blockEntity instanceof SonarBlockEntity sonar) {
            sonar.tick();
        }
    }

    private void tick() {
        Level level = getLevel();
        if (level == null || level.isClientSide) return;
        // Example: at game time 120, 120 % 10 = 0 and the sonar sweeps; at 125 it returns without
        // sweeping.
        if (level.getGameTime() % SWEEP_PERIOD != 0L) return;
        sweep();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        Level level = getLevel();
        // Only server-side entities are tracked, matching the server-only sweep.
        if (level != null && !level.isClientSide) {
            SonarTracker.track(this);
        }
    }

    @Override
    public void setRemoved() {
        // The tracker entry is dropped before the superclass marks the entity removed.
        SonarTracker.forget(this);
        super.setRemoved();
    }

    /**
     * One ping. In active mode the ping is recorded and pulsed first; then the scanner runs from the
     * dish, ignoring the bodies of the sonar's own hull.
     */
    public void sweep() {
        Level level = getLevel();
        if (level == null || level.isClientSide) return;
        Level root = SonarLog.rootLevel(level);
        if (root == null) return; // no root level: nothing to scan
        // The dish position is worked out before the ignore set because ownBodies falls back to
        // bodies that contain the dish.
        Vec3 dish = SubLevelPositions.worldCenter(level, worldPosition);
        Vec3 aim = forwardWorld();
        // Own hull bodies and their bounding boxes, resolved once per ping.
        Set<UUID> ignore = ownBodies(root, dish);
        // Bodies that fail to resolve or whose bounds throw are skipped, so own can hold fewer
        // boxes than ignore holds UUIDs.
        List<AABB> own = new ArrayList<>();
        for (UUID uuid : ignore) {
            SubLevel body = PhysicsGroups.resolve(root, uuid);
            if (body == null) continue;
            try {
                own.add(body.boundingBox().toMojang());
            } catch (Throwable torn) {
                // bounds unreadable: this body is left out of the boxes
            }
        }
        // These are set before the scan, so if the scan throws, dishPosition and dishForward
        // describe a newer sweep than contacts().
        origin = dish;
        forward = aim;
        // A failed pulse is swallowed so that the scan below still runs, but SonarLog.record is
        // not guarded.
        if (activeMode) {
            SonarLog.record(root, dish, SonarKind.PING, this);
            try { SonarPulse.ping(root, dish, getBlockState()); } catch (Throwable inert) {}
        }
        try {
            contacts = SonarScanner.scan(
                root, this, dish, aim, range, halfAngle, elevationUp, elevationDown, activeMode, ignore, own);
        } catch (Throwable scanFailed) {
            // keep the previous contacts
        }
    }

    /** One immediate ping outside the regular cadence; never throws. */
    public void sweepNow() {
        // sweep can still throw from the unguarded steps (position lookup, ping logging); this
        // wrapper shields callers from them.
        try { sweep(); } catch (Throwable ignored) {}
    }

    /**
     * Every body of the hull this sonar sits on: the physics group of its sub-level, or, failing
     * that, the bodies containing the dish within 1 block.
     */
    private Set<UUID> ownBodies(Level rootLevel, Vec3 dish) {
        // A LinkedHashSet drops UUIDs repeated between group members and keeps the order they were
        // found in.
        Set<UUID> ignore = new LinkedHashSet<>();
        UUID own = SonarTracker.subLevelOf(this);
        try {
            if (own != null) ignore.addAll(PhysicsGroups.group(rootLevel, own));
            // The proximity search runs only when the group lookup gave nothing; for example, when
            // the tracker knows no sub-level, bodies within 1.0 of the dish are used.
            if (ignore.isEmpty()) ignore.addAll(PhysicsGroups.bodiesContaining(rootLevel, dish, 1.0));
        } catch (Throwable torn) {
            // whatever was gathered before the fault is kept
        }
        return ignore;
    }

    /**
     * The dish's beam axis in the root frame: the block's facing turned by the pose of the sub-level
     * containing it, normalized. Falls back to north (0, 0, -1) when the vector is degenerate.
     */
    private Vec3 forwardWorld() {
        Direction facing = Direction.NORTH;
        try {
            BlockState state = getBlockState();
            if (state.hasProperty(HorizontalDirectionalBlock.FACING)) {
                facing = state.getValue(HorizontalDirectionalBlock.FACING);
            }
        } catch (Throwable torn) {
            // keep the north default
        }
        // A horizontal facing step with y = 0; for example, EAST gives (1, 0, 0) and NORTH gives
        // (0, 0, -1).
        Vector3d vec = new Vector3d(facing.getStepX(), 0, facing.getStepZ());
        try {
            SubLevel body = Sable.HELPER.getContaining(this);
            if (body != null && !body.isRemoved()) body.logicalPose().transformNormal(vec);
        } catch (Throwable torn) {
            // keep the untransformed axis
        }
        Vec3 dir = new Vec3(vec.x, vec.y, vec.z);
        // A squared length under 1e-8 counts as degenerate; otherwise the result is scaled to unit
        // length.
        if (dir.lengthSqr() < 1.0e-8) return new Vec3(0.0, 0.0, -1.0);
        return dir.normalize();
    }

    // ========================================================================
    //  Binding
    // ========================================================================

    public void bind(BlockPos controllerPos, UUID controllerSubLevel) {
        // Stored as an immutable copy so that a mutable position passed in cannot change the
        // binding later.
        this.controllerPos = controllerPos == null ? null : controllerPos.immutable();
        this.controllerSubLevel = controllerSubLevel;
        setChanged();
    }

    public void clearBinding() {
        this.controllerPos = null;
        this.controllerSubLevel = null;
        setChanged();
    }

    public boolean isBound() {
        return controllerPos != null;
    }

    /**
     * Example: a sonar bound with a null sub-level matches that position under any UUID, while one
     * bound with sub-level A rejects B but accepts null.
     */
    public boolean isBoundTo(BlockPos pos, UUID subLevelUuid) {
        if (controllerPos == null || pos == null || !controllerPos.equals(pos)) return false;
        // Lenient in both directions: a missing sub-level on either side matches.
        return controllerSubLevel == null || subLevelUuid == null || controllerSubLevel.equals(subLevelUuid);
    }

    public BlockPos controllerPos() {
        return controllerPos;
    }

    public UUID controllerSubLevel() {
        return controllerSubLevel;
    }

    // ========================================================================
    //  Settings
    // ========================================================================

    public void applySettings(
        double range,
        double halfAngle,
        double elevationUp,
        double elevationDown,
        boolean activeMode,
        double hudX,
        double hudY,
        double hudScale,
        String name
    ) {
        // Every numeric setting and the name are clamped; activeMode is stored as given.
        this.range = clampRange(range);
        this.halfAngle = clampAngle(halfAngle);
        this.elevationUp = clampElevation(elevationUp);
        this.elevationDown = clampElevation(elevationDown);
        this.activeMode = activeMode;
        this.hudX = clampHud(hudX);
        this.hudY = clampHud(hudY);
        this.hudScale = clampHudScale(hudScale);
        this.name = clampName(name);
        setChanged();
    }

    public static double clampRange(double value) {
        // Example: 5000 gives 3000, 50 gives 100, and NaN or infinity gives 1500.
        return Double.isFinite(value) ? Math.max(MIN_RANGE, Math.min(MAX_RANGE, value)) : DEFAULT_RANGE;
    }

    public static double clampAngle(double value) {
        return Double.isFinite(value) ? Math.max(MIN_ANGLE, Math.min(MAX_ANGLE, value)) : DEFAULT_ANGLE;
    }

    public static double clampElevation(double value) {
        return Double.isFinite(value) ? Math.max(MIN_ELEVATION, Math.min(MAX_ELEVATION, value)) : DEFAULT_ELEVATION;
    }

    public static double clampHud(double value) {
        // Unlike the other clamps, a non-finite input gives MIN_HUD (0), not DEFAULT_HUD_X or
        // DEFAULT_HUD_Y (1).
        return Double.isFinite(value) ? Math.max(MIN_HUD, Math.min(MAX_HUD, value)) : MIN_HUD;
    }

    public static double clampHudScale(double value) {
        return Double.isFinite(value) ? Math.max(MIN_HUD_SCALE, Math.min(MAX_HUD_SCALE, value)) : DEFAULT_HUD_SCALE;
    }

    public static String clampName(String name) {
        if (name == null) return "";
        String trimmed = name.trim();
        // Example: "  Forward Array Sonar  " trims to 19 characters and is cut to "Forward Array
        // So".
        return trimmed.length() <= MAX_NAME ? trimmed : trimmed.substring(0, MAX_NAME);
    }

    public double range() {
        return range;
    }

    public double halfAngle() {
        return halfAngle;
    }

    public double elevationUp() {
        return elevationUp;
    }

    public double elevationDown() {
        return elevationDown;
    }

    public boolean activeMode() {
        return activeMode;
    }

    public double hudX() {
        return hudX;
    }

    public double hudY() {
        return hudY;
    }

    public double hudScale() {
        return hudScale;
    }

    public String name() {
        return name;
    }

    /** Renames the sonar; the name is trimmed and cut to {@value #MAX_NAME} characters. */
    public void setName(String newName) {
        this.name = clampName(newName);
        setChanged();
    }

    /** Places this sonar on the HUD at the given slot of a row-major, 4-wide grid. */
    public void placeOnHud(int slot) {
        // A negative slot is treated as slot 0. Example: slot 5 gives x = 1 + 24 × 1 = 25 and y =
        // 1 + 34 × 1 = 35. Slots 12 and above would reach y = 103 or more and are clamped to 100,
        // so those rows overlap.
        int s = Math.max(0, slot);
        this.hudX = clampHud(DEFAULT_HUD_X + 24.0 * (s % 4));
        this.hudY = clampHud(DEFAULT_HUD_Y + 34.0 * (s / 4));
        setChanged();
    }

    // ========================================================================
    //  Cache (written by sweep)
    // ========================================================================

    public List<SonarContact> contacts() {
        // Returns the same list reference that the last successful scan stored; it is replaced
        // whole on each sweep, not changed in place.
        return contacts;
    }

    /** Dish world position from the last sweep (root-level coordinates). */
    public Vec3 dishPosition() {
        return origin;
    }

    /** Dish beam axis from the last sweep, a unit vector in the root frame. */
    public Vec3 dishForward() {
        return forward;
    }

    // ========================================================================
    //  NBT
    // ========================================================================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        // Only the binding and settings are written; the sweep cache is rebuilt by later sweeps.
        super.saveAdditional(tag, lookup);
        if (controllerPos != null) {
            tag.putLong("ControllerPos", controllerPos.asLong());
            if (controllerSubLevel != null) tag.putUUID("ControllerSubLevel", controllerSubLevel);
        }
        tag.putDouble("SonarRange", range);
        tag.putDouble("SonarHalfAngle", halfAngle);
        tag.putDouble("SonarElevationUp", elevationUp);
        tag.putDouble("SonarElevationDown", elevationDown);
        tag.putBoolean("SonarActive", activeMode);
        tag.putDouble("SonarHudX", hudX);
        tag.putDouble("SonarHudY", hudY);
        tag.putDouble("SonarHudScale", hudScale);
        tag.putString("SonarName", name);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // When a key is absent, the field keeps its current value, except for the elevations,
        // activeMode, HUD values and name, which get fallbacks below.
        if (tag.contains("ControllerPos")) {
            controllerPos = BlockPos.of(tag.getLong("ControllerPos"));
            controllerSubLevel = tag.hasUUID("ControllerSubLevel") ? tag.getUUID("ControllerSubLevel") : null;
        }
        if (tag.contains("SonarRange")) range = clampRange(tag.getDouble("SonarRange"));
        if (tag.contains("SonarHalfAngle")) halfAngle = clampAngle(tag.getDouble("SonarHalfAngle"));
        // A tag with only SonarVerticalAngle gives that value to both elevations; for example, 45
        // gives up = down = 45. With neither key, both are 90.
        double legacyVertical = tag.contains("SonarVerticalAngle")
            ? tag.getDouble("SonarVerticalAngle")
            : DEFAULT_ELEVATION;
        elevationUp = clampElevation(tag.contains("SonarElevationUp")
            ? tag.getDouble("SonarElevationUp")
            : legacyVertical);
        elevationDown = clampElevation(tag.contains("SonarElevationDown")
            ? tag.getDouble("SonarElevationDown")
            : legacyVertical);
        // CompoundTag returns false for a missing boolean and "" for a missing string, so an
        // absent mode means passive and an absent name means empty.
        activeMode = tag.getBoolean("SonarActive");
        hudX = clampHud(tag.contains("SonarHudX") ? tag.getDouble("SonarHudX") : DEFAULT_HUD_X);
        hudY = clampHud(tag.contains("SonarHudY") ? tag.getDouble("SonarHudY") : DEFAULT_HUD_Y);
        hudScale = clampHudScale(tag.contains("SonarHudScale") ? tag.getDouble("SonarHudScale") : DEFAULT_HUD_SCALE);
        name = clampName(tag.getString("SonarName"));
    }
}
