/*
 * Holds one sonar's controller binding, scan settings and latest scan results. On the server, each
 * tick resolves the binding, and every SWEEP_PERIOD game ticks it runs a sweep. A sweep finds the
 * sonar's world position and facing, collects its own physics bodies and their boxes, optionally
 * sends an active ping, and stores SonarScanner's contacts with the origin and facing. A binding
 * is either an absolute controller position with a sub-level id, or a block offset resolved lazily
 * against the current worldPosition. Accessors call resolveBinding, so a moved sonar re-derives
 * its controller. Saving rewrites the binding into relative form where possible.
 */
package com.cytalix.firecontrolcompat.sonar;

import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.PhysicsGroups;
import com.cytalix.firecontrolcompat.SubLevelPositions;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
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

public class SonarBlockEntity extends BlockEntity {

    /**
     * Limits and defaults used by the clamp methods. A non-finite input falls back to the default,
     * except for HUD position, which falls back to MIN_HUD.
     */
    public static final double DEFAULT_RANGE = 1_500.0D;
    public static final double MIN_RANGE = 100.0D;
    public static final double MAX_RANGE = 3000.0D;

    public static final double DEFAULT_ANGLE = 90.0D;
    public static final double MIN_ANGLE = 5.0D;
    public static final double MAX_ANGLE = 180.0D;

    public static final double DEFAULT_ELEVATION = 90.0D;
    public static final double MIN_ELEVATION = 0.0D;
    public static final double MAX_ELEVATION = 90.0D;

    /**
     * HUD position may run from 0 to 100 and scale from 40 to 180; placeOnHud builds its grid from
     * DEFAULT_HUD_X and DEFAULT_HUD_Y.
     */
    public static final double DEFAULT_HUD_X = 1.0D;
    public static final double DEFAULT_HUD_Y = 1.0D;
    public static final double MIN_HUD = 0.0D;
    public static final double MAX_HUD = 100.0D;
    public static final double DEFAULT_HUD_SCALE = 100.0D;
    public static final double MIN_HUD_SCALE = 40.0D;
    public static final double MAX_HUD_SCALE = 180.0D;

    public static final int MAX_NAME = 16;

    /**
     * Game time is measured in ticks, so a sweep runs once every 10 ticks.
     */
    private static final int SWEEP_PERIOD = 10;

    /**
     * Tag keys for the binding; the DX, DY and DZ keys and SameBody are written only for a
     * same-body relative binding.
     */
    public static final String KEY_CONTROLLER_POS = "ControllerPos";
    public static final String KEY_CONTROLLER_SUB_LEVEL = "ControllerSubLevel";
    public static final String KEY_CONTROLLER_DX = "ControllerDX";
    public static final String KEY_CONTROLLER_DY = "ControllerDY";
    public static final String KEY_CONTROLLER_DZ = "ControllerDZ";
    public static final String KEY_CONTROLLER_SAME_BODY = "ControllerSameBody";

    /**
     * The absolute controller position. For a relative binding it is derived as worldPosition plus
     * controllerDelta.
     */
    private BlockPos controllerPos;
    private UUID controllerSubLevel;
    /**
     * The offset from this block to the controller. bind sets it for any controller, and
     * prepareBindingForSave clears it unless the controller shares this sonar's body.
     */
    private BlockPos controllerDelta;
    private boolean controllerSameBody;

    /**
     * Cache for resolveBinding, which skips recomputing while this flag is set and worldPosition,
     * packed with asLong, still equals bindingResolvedAt.
     */
    private boolean bindingResolved = true;
    private long bindingResolvedAt;
    /**
     * The keys seen by the last load, kept for a single log line that is emitted once
     * bindingLoadPending is consumed.
     */
    private String bindingLoadedKeys = "";
    private boolean bindingLoadPending;
    /**
     * Ensures the legacy-to-relative migration message is logged at most once per entity instance.
     */
    private boolean bindingMigrated;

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
     * Replaced as a whole by each successful scan; a failed scan leaves the previous list in
     * place.
     */
    private List<SonarContact> contacts = List.of();
    private Vec3 origin = Vec3.ZERO;
    /**
     * Before the first sweep, forward is -Z, the same vector as Direction.NORTH.
     */
    private Vec3 forward = new Vec3(0, 0, -1);

    public SonarBlockEntity(BlockPos pos, BlockState state) {
        super(SonarBlocks.SONAR_BE.get(), pos, state);
    }

    /**
     * Static so it can be used as a method-reference ticker; entities of other types are ignored.
     */
    public static <T extends BlockEntity> void serverTick(Level level, BlockPos pos, BlockState state,
                                                          T blockEntity) {
        if (blockEntity instanceof SonarBlockEntity sonar) {
            sonar.tick();
        }
    }

    private void tick() {
        // Runs before the level check, so the binding keeps up with position changes even when no
        // sweep follows.
        resolveBinding();

        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return;
        }
        // A pending load log is emitted on the first server tick if onLoad did not already consume
        // it.
        if (bindingLoadPending) {
            logBindingLoad();
        }
        // For example, game time 1230 triggers a sweep and 1235 does not.
        if (level.getGameTime() % SWEEP_PERIOD != 0L) {
            return;
        }
        sweep();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        Level level = getLevel();
        // Registration comes before resolveBinding, which may ask SonarTracker.subLevelOf(this)
        // for a same-body binding.
        if (level != null && !level.isClientSide) {
            SonarTracker.track(this);
        }
        resolveBinding();
        // A missing level counts as the server for logging, matching the check inside
        // logBindingLoad.
        if (bindingLoadPending && (level == null || !level.isClientSide)) {
            logBindingLoad();
        }
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Clearing the cache forces a recompute even if worldPosition has not changed.
        bindingResolved = false;
        resolveBinding();
    }

    @Override
    public void setRemoved() {
        SonarTracker.forget(this);
        super.setRemoved();
    }

    public void sweep() {
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return;
        }
        // Works against the level returned by SonarLog.rootLevel; when that is null the sweep ends
        // before origin and forward change.
        Level physics = SonarLog.rootLevel(level);
        if (physics == null) {
            return;
        }

        Vec3 base = SubLevelPositions.worldCenter(level, worldPosition);
        Vec3 dir = forwardWorld();
        Set<UUID> own = ownBodies(physics, base);
        List<AABB> shipBoxes = new ArrayList<>();
        // Ids that PhysicsGroups cannot resolve are skipped, and a body whose box cannot be read
        // adds no box but keeps its id in own.
        for (UUID id : own) {
            SubLevel sub = PhysicsGroups.resolve(physics, id);
            if (sub == null) {
                continue;
            }
            try {
                shipBoxes.add(sub.boundingBox().toMojang());
            } catch (Throwable ignored) {
            }
        }

        // Stored before the ping and the scan, so origin and forward update even if the scan later
        // throws.
        origin = base;
        forward = dir;

        // In active mode the ping is recorded and pulsed before scanning; a failed pulse does not
        // stop the scan.
        if (activeMode) {
            SonarLog.record(physics, base, SonarKind.PING, this);
            try {
                SonarPulse.ping(physics, base, getBlockState());
            } catch (Throwable ignored) {
            }
        }

        // If the scan throws, contacts keeps the previous sweep's results.
        try {
            contacts = SonarScanner.scan(physics, this, base, dir, range, halfAngle,
                    elevationUp, elevationDown, activeMode, own, shipBoxes);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Wraps the whole sweep, including steps sweep leaves unguarded, such as
     * SubLevelPositions.worldCenter.
     */
    public void sweepNow() {
        try {
            sweep();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Takes the physics group of the sonar's tracked sub-level first. If there is none, or the
     * group is empty, it falls back to bodies containing base within a 1.0 margin. The
     * LinkedHashSet drops duplicates and keeps insertion order, and a throwable returns whatever
     * was gathered.
     */
    private Set<UUID> ownBodies(Level level, Vec3 base) {
        Set<UUID> own = new LinkedHashSet<>();
        UUID host = SonarTracker.subLevelOf(this);
        try {
            if (host != null) {
                own.addAll(PhysicsGroups.group(level, host));
            }
            if (own.isEmpty()) {
                own.addAll(PhysicsGroups.bodiesContaining(level, base, 1.0D));
            }
        } catch (Throwable ignored) {
        }
        return own;
    }

    private Vec3 forwardWorld() {
        Direction facing = Direction.NORTH;
        try {
            BlockState state = getBlockState();
            if (state.hasProperty(HorizontalDirectionalBlock.FACING)) {
                facing = state.getValue(HorizontalDirectionalBlock.FACING);
            }
        } catch (Throwable ignored) {
        }
        // Builds a flat unit vector from FACING, for example EAST gives (1, 0, 0), then rotates it
        // by the pose of any live sub-level containing the sonar.
        Vector3d dir = new Vector3d(facing.getStepX(), 0, facing.getStepZ());
        try {
            SubLevel sub = Sable.HELPER.getContaining(this);
            if (sub != null && !sub.isRemoved()) {
                sub.logicalPose().transformNormal(dir);
            }
        } catch (Throwable ignored) {
        }
        Vec3 world = new Vec3(dir.x, dir.y, dir.z);
        // A squared length below 1e-8 cannot be normalized reliably, so it falls back to -Z.
        return world.lengthSqr() < 1.0E-8D ? new Vec3(0, 0, -1) : world.normalize();
    }

    /**
     * Stores both forms of the binding. For example, a sonar at (10, 64, 10) bound to (12, 65, 7)
     * gets delta (2, 1, -3). The cache is marked resolved at the current position, and any pending
     * load log is cancelled because the loaded binding is now replaced.
     */
    public void bind(BlockPos controller, UUID controllerSubLevel) {
        this.controllerPos = controller == null ? null : controller.immutable();
        this.controllerSubLevel = controllerSubLevel;
        if (controller == null) {
            this.controllerDelta = null;
            this.controllerSameBody = false;
        } else {
            this.controllerDelta = controller.subtract(this.worldPosition);
            this.controllerSameBody = sameBodyAs(controllerSubLevel);
        }
        this.bindingResolved = true;
        this.bindingResolvedAt = this.worldPosition.asLong();
        this.bindingLoadPending = false;
        setChanged();
    }

    /**
     * Clears every binding field and marks the cache resolved, so later calls see an unbound sonar
     * without recomputing.
     */
    public void clearBinding() {
        this.controllerPos = null;
        this.controllerSubLevel = null;
        this.controllerDelta = null;
        this.controllerSameBody = false;
        this.bindingResolved = true;
        this.bindingResolvedAt = this.worldPosition.asLong();
        this.bindingLoadPending = false;
        setChanged();
    }

    public boolean isBound() {
        resolveBinding();
        return this.controllerPos != null;
    }

    /**
     * Positions must match exactly, but an unknown sub-level on either side still counts as a
     * match.
     */
    public boolean isBoundTo(BlockPos controller, UUID controllerSubLevel) {
        resolveBinding();
        if (this.controllerPos == null || controller == null
                || !this.controllerPos.equals(controller)) {
            return false;
        }
        UUID bound = controllerSubLevel();
        return bound == null || controllerSubLevel == null || bound.equals(controllerSubLevel);
    }

    public BlockPos controllerPos() {
        resolveBinding();
        return this.controllerPos;
    }

    /**
     * For a same-body relative binding, the controller's sub-level is taken to be the sonar's
     * current one, which overwrites the stored id.
     */
    public UUID controllerSubLevel() {
        if (this.controllerDelta != null && this.controllerSameBody) {
            this.controllerSubLevel = SonarTracker.subLevelOf(this);
        }
        return this.controllerSubLevel;
    }

    /**
     * Returns whether a controller is bound. Without a delta, nothing is derived. With one, the
     * position is recomputed whenever the cache is stale or the block has moved: delta (2, 1, -3)
     * with the sonar now at (100, 70, -20) gives a controller at (102, 71, -23). This path returns
     * true.
     */
    public boolean resolveBinding() {
        if (this.controllerDelta == null) {
            return this.controllerPos != null;
        }
        long here = this.worldPosition.asLong();
        if (this.bindingResolved && here == this.bindingResolvedAt) {
            return this.controllerPos != null;
        }
        this.controllerPos = this.worldPosition.offset(this.controllerDelta);
        if (this.controllerSameBody) {
            this.controllerSubLevel = SonarTracker.subLevelOf(this);
        }
        this.bindingResolved = true;
        this.bindingResolvedAt = here;
        return true;
    }

    /**
     * Forces a recompute against the current position, then emits any pending load log.
     */
    public void onBlueprintRestored() {
        this.bindingResolved = false;
        resolveBinding();
        if (this.bindingLoadPending) {
            logBindingLoad();
        }
    }

    /**
     * Objects.equals treats two nulls as equal, so a sonar and controller that are both off any
     * sub-level count as the same body.
     */
    private boolean sameBodyAs(UUID controllerSub) {
        UUID own = SonarTracker.subLevelOf(this);
        return Objects.equals(controllerSub, own);
    }

    /**
     * Each value goes through its clamp, so packets or callers cannot store out-of-range or
     * non-finite settings.
     */
    public void applySettings(double range, double horizontal, double elevationUp, double elevationDown,
                              boolean activeMode, double hudX, double hudY, double hudScale, String name) {
        this.range = clampRange(range);
        this.halfAngle = clampAngle(horizontal);
        this.elevationUp = clampElevation(elevationUp);
        this.elevationDown = clampElevation(elevationDown);
        this.activeMode = activeMode;
        this.hudX = clampHud(hudX);
        this.hudY = clampHud(hudY);
        this.hudScale = clampHudScale(hudScale);
        this.name = clampName(name);
        setChanged();
    }

    /**
     * For example, 5000 becomes 3000, 20 becomes 100 and NaN becomes 1500.
     */
    public static double clampRange(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_RANGE;
        }
        return Math.max(MIN_RANGE, Math.min(MAX_RANGE, value));
    }

    public static double clampAngle(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_ANGLE;
        }
        return Math.max(MIN_ANGLE, Math.min(MAX_ANGLE, value));
    }

    public static double clampElevation(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_ELEVATION;
        }
        return Math.max(MIN_ELEVATION, Math.min(MAX_ELEVATION, value));
    }

    public static double clampHud(double value) {
        if (!Double.isFinite(value)) {
            return MIN_HUD;
        }
        return Math.max(MIN_HUD, Math.min(MAX_HUD, value));
    }

    public static double clampHudScale(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_HUD_SCALE;
        }
        return Math.max(MIN_HUD_SCALE, Math.min(MAX_HUD_SCALE, value));
    }

    /**
     * Trims first, then cuts to 16 characters, so a padded 20-character name keeps its first 16
     * non-leading characters.
     */
    public static String clampName(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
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

    public void setName(String value) {
        this.name = clampName(value);
        setChanged();
    }

    /**
     * Lays HUDs out four per row, 24 apart across and 34 apart down. Ordinal 5 gives column 1, row
     * 1, which is x 25 and y 35. Negative ordinals map to slot 0.
     */
    public void placeOnHud(int ordinal) {
        int slot = Math.max(0, ordinal);
        this.hudX = clampHud(DEFAULT_HUD_X + 24.0D * (slot % 4));
        this.hudY = clampHud(DEFAULT_HUD_Y + 34.0D * (slot / 4));
        setChanged();
    }

    public List<SonarContact> contacts() {
        return contacts;
    }

    public Vec3 dishPosition() {
        return origin;
    }

    public Vec3 dishForward() {
        return forward;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // prepareBindingForSave may rewrite the binding fields first. If it throws, the save still
        // writes the fields as they stand.
        super.saveAdditional(tag, registries);
        List<String> wrote = new ArrayList<>();
        try {
            prepareBindingForSave();
        } catch (Throwable ignored) {
        }
        if (this.controllerPos != null) {
            tag.putLong(KEY_CONTROLLER_POS, this.controllerPos.asLong());
            wrote.add(KEY_CONTROLLER_POS);
            if (this.controllerSubLevel != null) {
                tag.putUUID(KEY_CONTROLLER_SUB_LEVEL, this.controllerSubLevel);
                wrote.add(KEY_CONTROLLER_SUB_LEVEL);
            }
            if (this.controllerDelta != null && this.controllerSameBody) {
                tag.putInt(KEY_CONTROLLER_DX, this.controllerDelta.getX());
                tag.putInt(KEY_CONTROLLER_DY, this.controllerDelta.getY());
                tag.putInt(KEY_CONTROLLER_DZ, this.controllerDelta.getZ());
                tag.putBoolean(KEY_CONTROLLER_SAME_BODY, true);
                // The three delta keys are logged as a single entry.
                wrote.add(KEY_CONTROLLER_DX + "," + KEY_CONTROLLER_DY + "," + KEY_CONTROLLER_DZ);
                wrote.add(KEY_CONTROLLER_SAME_BODY);
            }
        }
        // Settings are written on every save, so a saved tag from this entity is never empty.
        tag.putDouble("SonarRange", this.range);
        tag.putDouble("SonarHalfAngle", this.halfAngle);
        tag.putDouble("SonarElevationUp", this.elevationUp);
        tag.putDouble("SonarElevationDown", this.elevationDown);
        tag.putBoolean("SonarActive", this.activeMode);
        tag.putDouble("SonarHudX", this.hudX);
        tag.putDouble("SonarHudY", this.hudY);
        tag.putDouble("SonarHudScale", this.hudScale);
        tag.putString("SonarName", this.name);

        logBindingSave(wrote);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // ControllerPos is recorded in read even when the relative branch below discards it.
        super.loadAdditional(tag, registries);
        List<String> read = new ArrayList<>();
        this.controllerPos = tag.contains(KEY_CONTROLLER_POS)
                ? BlockPos.of(tag.getLong(KEY_CONTROLLER_POS)) : null;
        if (this.controllerPos != null) {
            read.add(KEY_CONTROLLER_POS);
        }
        this.controllerSubLevel = tag.hasUUID(KEY_CONTROLLER_SUB_LEVEL)
                ? tag.getUUID(KEY_CONTROLLER_SUB_LEVEL) : null;
        if (this.controllerSubLevel != null) {
            read.add(KEY_CONTROLLER_SUB_LEVEL);
        }

        // A relative binding discards the stored absolute position and invalidates the cache, so
        // resolveBinding rebuilds it from the delta and wherever the entity now sits. Otherwise
        // the absolute position is kept and marked resolved at the current position.
        if (tag.contains(KEY_CONTROLLER_DX)) {
            this.controllerDelta = new BlockPos(tag.getInt(KEY_CONTROLLER_DX),
                    tag.getInt(KEY_CONTROLLER_DY), tag.getInt(KEY_CONTROLLER_DZ));
            this.controllerSameBody = tag.getBoolean(KEY_CONTROLLER_SAME_BODY);
            read.add(KEY_CONTROLLER_DX + "," + KEY_CONTROLLER_DY + "," + KEY_CONTROLLER_DZ);
            read.add(KEY_CONTROLLER_SAME_BODY);
            this.controllerPos = null;
            this.bindingResolved = false;
        } else {
            this.controllerDelta = null;
            this.controllerSameBody = false;
            this.bindingResolved = true;
            this.bindingResolvedAt = this.worldPosition.asLong();
        }
        this.bindingLoadedKeys = String.join(", ", read);
        // A log is pending only when some binding key was read.
        this.bindingLoadPending = !read.isEmpty();

        // A missing range or half angle keeps the field's current value, unlike the HUD fields
        // below, which fall back to their defaults.
        if (tag.contains("SonarRange")) {
            this.range = clampRange(tag.getDouble("SonarRange"));
        }
        if (tag.contains("SonarHalfAngle")) {
            this.halfAngle = clampAngle(tag.getDouble("SonarHalfAngle"));
        }
        // Older tags hold a single SonarVerticalAngle, used for both elevations when the new keys
        // are absent: a stored 45 gives 45 up and 45 down.
        double legacyVertical = tag.contains("SonarVerticalAngle")
                ? tag.getDouble("SonarVerticalAngle") : DEFAULT_ELEVATION;
        this.elevationUp = clampElevation(tag.contains("SonarElevationUp")
                ? tag.getDouble("SonarElevationUp") : legacyVertical);
        this.elevationDown = clampElevation(tag.contains("SonarElevationDown")
                ? tag.getDouble("SonarElevationDown") : legacyVertical);
        // A missing key reads as false for activeMode and as an empty name.
        this.activeMode = tag.getBoolean("SonarActive");
        this.hudX = clampHud(tag.contains("SonarHudX")
                ? tag.getDouble("SonarHudX") : DEFAULT_HUD_X);
        this.hudY = clampHud(tag.contains("SonarHudY")
                ? tag.getDouble("SonarHudY") : DEFAULT_HUD_Y);
        this.hudScale = clampHudScale(tag.contains("SonarHudScale")
                ? tag.getDouble("SonarHudScale") : DEFAULT_HUD_SCALE);
        this.name = clampName(tag.getString("SonarName"));
    }

    /**
     * With no controller, the relative form is dropped. A binding not yet same-body is upgraded
     * when the sub-levels now match. A binding that is still not same-body is saved as absolute
     * only. A same-body binding lacking a delta is converted from the legacy absolute form, and
     * then position and sub-level are re-derived.
     */
    private void prepareBindingForSave() {
        if (this.controllerPos == null) {
            this.controllerDelta = null;
            this.controllerSameBody = false;
            return;
        }
        if (!this.controllerSameBody && sameBodyAs(this.controllerSubLevel)) {
            this.controllerSameBody = true;
        }
        if (!this.controllerSameBody) {
            this.controllerDelta = null;
            return;
        }
        if (this.controllerDelta == null) {
            this.controllerDelta = this.controllerPos.subtract(this.worldPosition);
            if (!this.bindingMigrated) {
                this.bindingMigrated = true;
                FireControlCompat.LOGGER.info(
                        "sonar-binding: migrate legacy->relative be={} rel={}",
                        this.worldPosition.toShortString(), shortPos(this.controllerDelta));
            }
        }
        // Re-derived so the saved absolute position and sub-level agree with the delta at the
        // current position.
        this.controllerPos = this.worldPosition.offset(this.controllerDelta);
        this.controllerSubLevel = SonarTracker.subLevelOf(this);
        this.bindingResolved = true;
        this.bindingResolvedAt = this.worldPosition.asLong();
    }

    private void logBindingSave(List<String> wrote) {
        // Nothing is logged for an unbound sonar.
        if (wrote.isEmpty()) {
            return;
        }
        try {
            FireControlCompat.LOGGER.info("sonar-binding: save be={} keys=[{}] fields=[pos={} sub={} rel={} same-body={}]",
                    this.worldPosition.toShortString(),
                    String.join(", ", wrote),
                    this.controllerPos == null ? "-" : this.controllerPos.toShortString(),
                    this.controllerSubLevel == null ? "-" : this.controllerSubLevel.toString(),
                    this.controllerDelta == null ? "-" : shortPos(this.controllerDelta),
                    this.controllerSameBody);
        } catch (Throwable ignored) {
        }
    }

    private void logBindingLoad() {
        // Cleared before anything else, so each load is logged at most once even if logging
        // throws.
        this.bindingLoadPending = false;
        try {
            Level level = getLevel();
            if (level != null && level.isClientSide) {
                return;
            }
            // Captured before resolveBinding, so present reflects what the load restored rather
            // than what resolution produced.
            boolean present = this.controllerPos != null || this.controllerDelta != null;
            boolean resolved = resolveBinding();
            FireControlCompat.LOGGER.info("sonar-binding: load be={} restored={} keys=[{}] resolved={} target={} rel={} same-body={}",
                    this.worldPosition.toShortString(), present, this.bindingLoadedKeys, resolved,
                    this.controllerPos == null ? "-" : this.controllerPos.toShortString(),
                    this.controllerDelta == null ? "-" : shortPos(this.controllerDelta),
                    this.controllerSameBody);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Formats as x,y,z with no spaces, for example 2,1,-3.
     */
    private static String shortPos(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }
}
