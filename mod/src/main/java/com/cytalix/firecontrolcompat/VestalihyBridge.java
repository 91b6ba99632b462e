package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.BindingSlot;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import dev.ryanhcode.sable.Sable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Adapter between Vestalihy launcher entities and the stabilizer fire-control computers.
 *
 * Launcher entities are recognized through the {@link Launcher} interface, projectiles by
 * their registry id. Positions on Sable sub-levels are projected into world space where
 * needed.
 */
public final class VestalihyBridge {

    public static final String MOD_ID = "vestalihy";

    /** Vestalihy's guided projectiles, by registry path. */
    private static final Set<String> GUIDED_MISSILE_IDS = Set.of("ptur", "ptur_jet", "tow");

    /** Search radius (blocks) for a launcher around a block when no bound one is found. */
    private static final double LAUNCHER_RADIUS = 2.5;

    private static final double CONTROLLER_RADIUS = 32.0;

    /** How many blocks below a launcher its anchor may sit. */
    private static final int ANCHOR_DEPTH = 6;

    /** Search radius (blocks) for launchers that may own or claim a block. */
    private static final double TUBE_SCAN_RADIUS = 10.0;

    /** Minimum seconds between two unmatched-tube reports for the same block. */
    private static final long UNMATCHED_REPORT_SECONDS = 60L;

    /**
     * Maps a packed block position to the game time of its last unmatched-tube report.
     */
    private static final Map<Long, Long> UNMATCHED_REPORTED = new ConcurrentHashMap<>();

    /** Radius (blocks) around the muzzle in which fresh rounds get stamped. */
    private static final double ROUND_STAMP_RADIUS = 4.0;

    /** Vestalihy's steerable round, by registry path. */
    private static final String MALYTKA_ROUND = "malytka";

    /** Persistent-data key holding a launcher's remembered anchor block. */
    private static final String ANCHOR_TAG = "CreateFireControlAnchor";
    /** Persistent-data key holding the launch reference stamped on a round. */
    private static final String ROUND_REF_TAG = "CreateFireControlLaunchRef";

    /** Item id of the optics connector used to bind launchers to a computer. */
    private static final String OPTICS_CONNECTOR = "vestalihy:optics_connector";

    /**
     * Custom-data keys on the optics connector recording which fire-control computer it
     * was last pointed at.
     */
    private static final String CONTROLLER_X = "firecontrol_computer_x";
    private static final String CONTROLLER_Y = "firecontrol_computer_y";
    private static final String CONTROLLER_Z = "firecontrol_computer_z";
    /**
     * Sub-level id of the recorded computer; absent when it is not on a sub-level.
     */
    private static final String CONTROLLER_SUB = "firecontrol_computer_sublevel";

    private VestalihyBridge() {
    }

    public static boolean isLoaded() {
        return FireControlCompat.isModLoaded(MOD_ID);
    }

    /**
     * Projects a point out of a Sable sub-level. Null inputs and points not needing projection
     * come back as given.
     */
    public static Vec3 worldPosition(Level level, Vec3 local) {
        if (level == null || local == null) {
            return local;
        }

        try {
            Vec3 projected = Sable.HELPER.projectOutOfSubLevel(level, local);
            // A non-finite projection falls back to the unprojected point, so callers never get
            // NaN or infinite coordinates.
            return finite(projected) ? projected : local;
        } catch (Throwable ignored) {
            return local;
        }
    }

    public static Vec3 worldCenter(Level level, BlockPos pos) {
        return pos == null ? null : worldPosition(level, Vec3.atCenterOf(pos));
    }

    /**
     * The tube's muzzle point in WORLD space, or null if unavailable.
     */
    public static Vec3 muzzle(Launcher launcher) {
        // Null when the launcher is not an entity.
        Entity entity = entityOf(launcher);
        if (entity == null) {
            return null;
        }

        return worldPosition(entity.level(), localMuzzle(entity));
    }

    /**
     * The tube's aim direction in WORLD space, or null if unavailable.
     *
     * The launcher's own direction is projected out of its sub-level by projecting two points
     * one unit apart and taking their difference.
     */
    public static Vec3 direction(Launcher launcher) {
        Entity entity = entityOf(launcher);
        if (entity == null) {
            return null;
        }

        Vec3 forward = launcher.fccDirection();
        if (forward == null || forward.lengthSqr() < 1.0e-8) {
            return null;
        }

        Vec3 origin = entity.position();
        Vec3 from = worldPosition(entity.level(), origin);
        // The direction is normalized first, so both projected points lie one unit apart before
        // projection.
        Vec3 to = worldPosition(entity.level(), origin.add(forward.normalize()));
        Vec3 delta = to.subtract(from);
        // A projection that collapses both points gives null rather than a zero vector.
        return delta.lengthSqr() < 1.0e-8 ? null : delta.normalize();
    }

    /**
     * Squared distance between the launcher's muzzle and a spawned entity, taking the
     * smallest of the world-space and local comparisons.
     */
    public static double spawnDistanceSqr(Launcher launcher, Entity bullet) {
        Entity entity = entityOf(launcher);
        if (entity == null || bullet == null) {
            return Double.POSITIVE_INFINITY;
        }

        Vec3 muzzleLocal = localMuzzle(entity);
        Vec3 muzzleWorld = worldPosition(entity.level(), muzzleLocal);
        Vec3 bulletAbsolute = bullet.position();
        // The bullet's position may be local or already projected, so it is compared in both
        // forms. The muzzle is compared both projected and raw, and the smallest squared distance
        // wins.
        return Math.min(Math.min(muzzleWorld.distanceToSqr(worldPosition(bullet.level(), bulletAbsolute)),
                muzzleWorld.distanceToSqr(bulletAbsolute)), muzzleLocal.distanceToSqr(bulletAbsolute));
    }

    /**
     * Resolve the launcher belonging to a block, or null if none is found.
     *
     * A launcher bound to the block wins; otherwise the nearest launcher around the block,
     * then around its world-space projection, is taken.
     */
    public static Launcher launcherAt(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }

        Launcher bound = boundLauncher(level, pos);
        if (bound != null) {
            return bound;
        }

        Launcher launcher = searchLauncher(level, Vec3.atCenterOf(pos));
        if (launcher == null) {
            Vec3 worldCenter = worldCenter(level, pos);
            // 1.0e-6 is a squared distance, about 0.001 block. The second search is skipped when
            // the projection leaves the point where it was.
            if (worldCenter != null && worldCenter.distanceToSqr(Vec3.atCenterOf(pos)) > 1.0e-6) {
                launcher = searchLauncher(level, worldCenter);
            }
        }
        if (launcher == null) {
            reportUnmatchedTube(level, pos);
        }
        return launcher;
    }

    /**
     * The launcher bound to this block, if any.
     *
     * A launcher that remembers this block as its anchor is returned at once. Otherwise a
     * single launcher standing over the block's column is taken, or, when none does, a single
     * launcher close to the block. The match is remembered as the launcher's anchor.
     */
    private static Launcher boundLauncher(Level level, BlockPos pos) {
        Vec3 blockCenter = Vec3.atCenterOf(pos);
        // This is a cube of half-side TUBE_SCAN_RADIUS around the block centre.
        AABB aabb = new AABB(blockCenter, blockCenter).inflate(TUBE_SCAN_RADIUS);

        Launcher owned = null;
        int ownedHits = 0;
        Launcher reach = null;
        int reachHits = 0;
        for (Entity entity : level.getEntitiesOfClass(Entity.class, aabb, e -> e instanceof Launcher)) {
            // A remembered anchor returns immediately, ahead of any column or distance match found
            // earlier in the loop.
            if (pos.equals(rememberedAnchor(entity))) {
                return (Launcher) entity;
            }

            if (ownsColumn(entity, pos)) {
                owned = (Launcher) entity;
                ownedHits++;
                // A column owner is never also counted as a nearby tube, so one launcher cannot
                // make both counts ambiguous.
                continue;
            }

            // 6.25 is LAUNCHER_RADIUS squared (2.5 * 2.5). A nearby tube must stand within 2.5
            // blocks of the block centre, although the scan box reaches TUBE_SCAN_RADIUS.
            if (entity.position().distanceToSqr(blockCenter) <= LAUNCHER_RADIUS * LAUNCHER_RADIUS) {
                reach = (Launcher) entity;
                reachHits++;
            }
        }

        // A block that is a launcher of its own is not taken over by a nearby tube.
        if (ownedHits == 0 && carriesLauncherOfItsOwn(level, pos)) {
            return null;
        }

        // Only an unambiguous match counts.
        final Launcher resolved;
        // Two or more column owners give null even when exactly one nearby tube exists. Nearby
        // tubes are considered only when no launcher owns the column.
        if (ownedHits == 1) {
            resolved = owned;
        } else if (ownedHits == 0 && reachHits == 1) {
            resolved = reach;
        } else {
            resolved = null;
        }

        if (resolved != null) {
            // Storing the match lets later calls take the remembered-anchor path, even after the
            // tube moves off the column.
            rememberAnchor(entityOf(resolved), pos);
        }

        return resolved;
    }

    /**
     * Whether the block lies in the launcher's column, at or up to ANCHOR_DEPTH blocks below it.
     */
    private static boolean ownsColumn(Entity tube, BlockPos pos) {
        BlockPos tubePos = tube.blockPosition();
        // dy runs 0..6, which is seven blocks including the tube's own block.
        for (int dy = 0; dy <= ANCHOR_DEPTH; dy++) {
            if (tubePos.below(dy).equals(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the block at this position is itself a missile launcher block.
     */
    private static boolean carriesLauncherOfItsOwn(Level level, BlockPos pos) {
        try {
            BlockState state = SubLevelPositions.blockState(level, pos);
            return state != null && MianbaoMissileCompat.isLauncher(state);
        } catch (Throwable notLoaded) {
            return false;
        }
    }

    /**
     * Log that a block found no launcher although one stands nearby, at most once per
     * UNMATCHED_REPORT_SECONDS for the same block.
     */
    private static void reportUnmatchedTube(Level level, BlockPos pos) {
        Entity stray = nearestTube(level, Vec3.atCenterOf(pos));
        if (stray == null) {
            return;
        }

        long now = level.getGameTime();
        Long last = UNMATCHED_REPORTED.get(pos.asLong());
        // Game time counts ticks at 20 per second, so the 60-second gap is 1200 ticks. The map is
        // keyed only by packed position, so the same coordinates in different levels share one
        // timer.
        if (last != null && now - last < UNMATCHED_REPORT_SECONDS * 20L) {
            return;
        }
        // This caps the map by clearing it once it passes 128 entries. After a clear, every block
        // may report again at once.
        if (UNMATCHED_REPORTED.size() > 128) {
            UNMATCHED_REPORTED.clear();
        }
        UNMATCHED_REPORTED.put(pos.asLong(), now);

        FireControlCompat.LOGGER.info("vestalihy bound launcher at {} carries no tube: {} stands {} blocks away and holds on to {}",
                pos, describe(stray), Math.round(Math.sqrt(stray.position().distanceToSqr(Vec3.atCenterOf(pos)))),
                rememberedAnchor(stray));
    }

    private static Entity nearestTube(Level level, Vec3 pos) {
        AABB aabb = new AABB(pos, pos).inflate(TUBE_SCAN_RADIUS);
        Entity nearest = null;
        double nearestSqr = Double.POSITIVE_INFINITY;
        for (Entity entity : level.getEntitiesOfClass(Entity.class, aabb, e -> e instanceof Launcher)) {
            double distanceSqr = entity.position().distanceToSqr(pos);
            // No distance cap beyond the box, and ties go to the later entity.
            if (distanceSqr <= nearestSqr) {
                nearestSqr = distanceSqr;
                nearest = entity;
            }
        }
        return nearest;
    }

    private static String describe(Entity entity) {
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return type == null ? String.valueOf(entity.getType()) : type.toString();
    }

    private static Launcher searchLauncher(Level level, Vec3 pos) {
        Launcher nearest = null;
        // The best distance starts at the radius squared. Entities in the corners of the cubic
        // box, up to 2.5 * sqrt(3) blocks away, are therefore skipped.
        double nearestSqr = LAUNCHER_RADIUS * LAUNCHER_RADIUS;
        AABB aabb = new AABB(pos, pos).inflate(LAUNCHER_RADIUS);
        for (Entity entity : level.getEntitiesOfClass(Entity.class, aabb, e -> e instanceof Launcher)) {
            double distanceSqr = entity.position().distanceToSqr(pos);
            // With "<=", the later of two equally distant launchers wins.
            if (distanceSqr <= nearestSqr) {
                nearestSqr = distanceSqr;
                nearest = (Launcher) entity;
            }
        }
        return nearest;
    }

    public static Entity entityOf(Launcher launcher) {
        return launcher instanceof Entity entity ? entity : null;
    }

    public static boolean isGuidedMissile(Entity entity) {
        if (entity == null) {
            return false;
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return type != null && MOD_ID.equals(type.getNamespace()) && GUIDED_MISSILE_IDS.contains(type.getPath());
    }

    public static boolean isGuidedMissileType(EntityType<?> type) {
        if (type == null) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return key != null && MOD_ID.equals(key.getNamespace()) && GUIDED_MISSILE_IDS.contains(key.getPath());
    }

    /**
     * The block a launcher answers for.
     *
     * The remembered anchor is kept while it still holds a block; otherwise the first
     * candidate below or beside the launcher that no other launcher has claimed is taken,
     * falling back to the launcher's own block position.
     */
    public static BlockPos anchor(Level level, Entity entity) {
        BlockPos stored = rememberedAnchor(entity);
        // A stored anchor is kept even if another launcher also remembers it. Only the claim check
        // below avoids shared anchors.
        if (stored != null && holdsBlock(level, stored)) {
            return stored;
        }

        // Candidates come depth by depth, with the column block before its four sides. The highest
        // unclaimed block closest to the tube is therefore taken first.
        for (BlockPos candidate : candidateAnchors(level, entity.blockPosition())) {
            if (!claimedByOtherTube(level, entity, candidate)) {
                return candidate;
            }
        }
        // Reached only when every candidate is claimed, because candidateAnchors never returns an
        // empty list.
        return entity.blockPosition();
    }

    /**
     * Every non-air block this launcher could rest on: straight down the column to
     * ANCHOR_DEPTH, plus one step to each horizontal side at every level. The launcher's own
     * block is returned when none is found.
     */
    private static List<BlockPos> candidateAnchors(Level level, BlockPos tubePos) {
        List<BlockPos> candidates = new ArrayList<>();
        for (int dy = 0; dy <= ANCHOR_DEPTH; dy++) {
            BlockPos column = tubePos.below(dy);
            if (holdsBlock(level, column)) {
                candidates.add(column);
            }
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos step = column.relative(side);
                if (holdsBlock(level, step)) {
                    candidates.add(step);
                }
            }
        }
        // The list is never empty; with no solid block nearby, the launcher's own block is the
        // only candidate.
        if (candidates.isEmpty()) {
            candidates.add(tubePos);
        }
        return candidates;
    }

    /**
     * Whether another launcher within TUBE_SCAN_RADIUS already remembers this block as its anchor.
     */
    private static boolean claimedByOtherTube(Level level, Entity self, BlockPos block) {
        if (level == null) {
            return false;
        }

        Vec3 blockCenter = Vec3.atCenterOf(block);
        AABB aabb = new AABB(blockCenter, blockCenter).inflate(TUBE_SCAN_RADIUS);
        for (Entity entity : level.getEntitiesOfClass(Entity.class, aabb, e -> e instanceof Launcher)) {
            if (entity != self && block.equals(rememberedAnchor(entity))) {
                return true;
            }
        }
        return false;
    }

    private static BlockPos rememberedAnchor(Entity entity) {
        if (entity == null) {
            return null;
        }

        CompoundTag data = entity.getPersistentData();
        // The anchor is stored as a packed BlockPos long.
        return data.contains(ANCHOR_TAG) ? BlockPos.of(data.getLong(ANCHOR_TAG)) : null;
    }

    private static void rememberAnchor(Entity entity, BlockPos anchor) {
        if (entity == null || anchor == null) {
            return;
        }

        entity.getPersistentData().putLong(ANCHOR_TAG, anchor.asLong());
    }

    /**
     * The tube's muzzle in its own local space, before any Sable projection: the entity's
     * position plus half its bounding-box height.
     */
    private static Vec3 localMuzzle(Entity entity) {
        // This takes the midpoint of the entity's bounding box height at its feet position.
        return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    private static boolean holdsBlock(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }

        // The level itself first, then the sub-level lookup.
        try {
            // A failing level lookup falls through to the sub-level lookup instead of answering
            // false.
            if (!level.getBlockState(pos).isAir()) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            BlockState state = SubLevelPositions.blockState(level, pos);
            return state != null && !state.isAir();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean finite(Vec3 pos) {
        return pos != null && Double.isFinite(pos.x) && Double.isFinite(pos.y) && Double.isFinite(pos.z);
    }


    public static boolean isOpticsConnector(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && OPTICS_CONNECTOR.equals(id.toString());
    }

    /**
     * Record the fire-control computer at controllerPos on the held item, so a later
     * right-click on a launcher binds it to that computer. Sneaking clears the record.
     */
    public static void rememberController(Player player, Level level, ItemStack connector, BlockPos controllerPos) {
        if (player == null || level == null || controllerPos == null || connector == null || connector.isEmpty()) {
            return;
        }

        // Sneaking clears the record without looking for a computer at controllerPos.
        if (player.isShiftKeyDown()) {
            CustomData.update(DataComponents.CUSTOM_DATA, connector, tag -> {
                tag.remove(CONTROLLER_X);
                tag.remove(CONTROLLER_Y);
                tag.remove(CONTROLLER_Z);
                tag.remove(CONTROLLER_SUB);
            });
            player.displayClientMessage(Component.literal("已清除记录的火控计算机"), true);
            return;
        }

        // Non-strict, so the computer at this position is accepted whatever its sub-level. Its own
        // id is then recorded.
        StabilizerControllerBlockEntity controller = controllerAt(level, controllerPos, null, false);
        if (controller == null) {
            return;
        }

        // The sub-level id is stored along with the position.
        UUID pinned = ControllerTracker.controllerSubLevelId(controller);

        CustomData.update(DataComponents.CUSTOM_DATA, connector, tag -> {
            tag.putInt(CONTROLLER_X, controllerPos.getX());
            tag.putInt(CONTROLLER_Y, controllerPos.getY());
            tag.putInt(CONTROLLER_Z, controllerPos.getZ());
            // Remove, not zero: an absent key has to mean exactly one thing.
            if (pinned == null) {
                tag.remove(CONTROLLER_SUB);
            } else {
                tag.putString(CONTROLLER_SUB, pinned.toString());
            }
        });
        player.displayClientMessage(Component.literal("已记录火控计算机 " + callSign(level, controller) + "，再对导弹右键就能把发射器交给它"), true);
    }

    /**
     * Bind a launcher to the computer recorded on the player's optics connector.
     */
    public static void tryBindWithConnector(Player player, Entity entity) {
        if (player == null || entity == null || !(entity.level() instanceof ServerLevel level)) {
            return;
        }

        // The main hand is used whenever it holds anything. A connector in the offhand counts only
        // when the main hand is empty.
        ItemStack stack = player.getMainHandItem().isEmpty() ? player.getOffhandItem() : player.getMainHandItem();
        if (!isOpticsConnector(stack)) {
            return;
        }

        StabilizerControllerBlockEntity controller = rememberedController(stack, level);
        if (controller == null) {
            player.displayClientMessage(Component.literal("还没有记录火控计算机：先用光学连接器右键一台火控计算机，再右键导弹"), true);
            return;
        }

        // The anchor is persisted before binding, so later block lookups find this launcher
        // through its remembered anchor.
        BlockPos anchor = anchor(level, entity);
        rememberAnchor(entity, anchor);

        FireControlCompat.LOGGER.info("vestalihy launcher {} bound to {} at anchor {} ({} blocks below the tube)",
                describe(entity), callSign(level, controller), anchor,
                Math.round(Math.sqrt(entity.position().distanceToSqr(Vec3.atCenterOf(anchor)))));

        // A launcher belongs to one computer at a time.
        releaseFromOtherControllers(level, anchor, controller);

        // Binding happens after the release, so the new computer's entry is not touched by it.
        controller.bind(BindingSlot.MISSILE_LAUNCHER, BindingRef.capture(level, anchor));

        int size = controller.getMissileLaunchers().size();
        player.displayClientMessage(Component.literal("发射器已交给火控计算机 " + callSign(level, controller) + "，发射和制导由它接手（已绑定 " + size + " 具）"), true);
    }

    /**
     * @return the computer the connector was pointed at, or null if none is recorded or it
     *         cannot be found among the loaded computers.
     */
    private static StabilizerControllerBlockEntity rememberedController(ItemStack connector, Level level) {
        CustomData data = connector.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }

        CompoundTag tag = data.copyTag();
        // Only the X key decides whether a record exists.
        if (!tag.contains(CONTROLLER_X)) {
            return null;
        }

        // readSubLevel may return null, which in strict mode matches only computers without a
        // sub-level.
        return controllerAt(level, new BlockPos(tag.getInt(CONTROLLER_X), tag.getInt(CONTROLLER_Y), tag.getInt(CONTROLLER_Z)), readSubLevel(tag), true);
    }

    /**
     * The recorded sub-level id, or null if none is stored or it cannot be parsed.
     */
    private static UUID readSubLevel(CompoundTag tag) {
        if (!tag.contains(CONTROLLER_SUB)) {
            return null;
        }
        try {
            return UUID.fromString(tag.getString(CONTROLLER_SUB));
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * Find a loaded server-side computer at pos in the same dimension and on the same server,
     * preferring one in recordingLevel itself.
     *
     * @param strict demand that the computer's sub-level id equals recordedSubLevel.
     */
    private static StabilizerControllerBlockEntity controllerAt(Level recordingLevel, BlockPos pos, UUID recordedSubLevel,
            boolean strict) {
        if (recordingLevel == null || pos == null) {
            return null;
        }

        StabilizerControllerBlockEntity fallback = null;
        for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            if (controller == null || controller.isRemoved()) {
                continue;
            }
            Level level = controller.getLevel();
            // Computers on the client, on another server or in another dimension are skipped.
            // Computers in a different Level object of the same dimension remain candidates.
            if (level == null || level.isClientSide
                    || recordingLevel.getServer() == null || level.getServer() != recordingLevel.getServer()
                    || !level.dimension().equals(recordingLevel.dimension())
                    || !controller.getBlockPos().equals(pos)) {
                continue;
            }
            // In strict mode a null recorded id matches only computers that report no sub-level.
            if (strict && !Objects.equals(recordedSubLevel, ControllerTracker.controllerSubLevelId(controller))) {
                continue;
            }
            // A computer in the recording level itself wins. Otherwise the first other match found
            // is returned.
            if (level == recordingLevel) {
                return controller;
            }
            if (fallback == null) {
                fallback = controller;
            }
        }
        return fallback;
    }

    /**
     * Unbind this anchor from the launcher slots of every computer other than keeper.
     */
    private static void releaseFromOtherControllers(Level level, BlockPos anchor, StabilizerControllerBlockEntity keeper) {
        for (StabilizerControllerBlockEntity other : ControllerTracker.loadedControllers()) {
            if (other == null || other == keeper || other.isRemoved()) {
                continue;
            }

            List<BindingRef> mounts = other.getMissileLaunchers();
            // Walks backwards so that an unbind which removes an entry cannot shift the indices
            // still to be visited.
            for (int index = mounts.size() - 1; index >= 0; index--) {
                BindingRef mount = mounts.get(index);
                // The cheap position check runs before matches().
                if (anchor.equals(mount.pos()) && mount.matches(level, anchor)) {
                    other.unbindDevice(BindingSlot.MISSILE_LAUNCHER, index, anchor);
                }
            }
        }
    }

    private static String callSign(Level recordingLevel, StabilizerControllerBlockEntity controller) {
        String name = "";
        try {
            name = RadarNameStore.nameOf(recordingLevel, controller);
        } catch (Throwable ignored) {
        }
        // An empty, null or failing name lookup yields the "[AAA]" label.
        return name == null || name.isEmpty() ? "[AAA]" : "[" + name + "]";
    }

    /**
     * Stamp the launch reference of this launcher onto the steerable rounds around its muzzle.
     */
    public static void markSteerableRounds(Entity launcher) {
        if (launcher == null || !(launcher.level() instanceof ServerLevel level)) {
            return;
        }

        // The launch reference is captured from the anchor of the entity passed in. anchor() does
        // not store what it finds here.
        CompoundTag ref = BindingRef.capture(level, anchor(level, launcher)).save();

        // Look around both the local and the world-space muzzle point.
        Vec3 local = localMuzzle(launcher);
        captureFiringRounds(level, local, ref);
        Vec3 world = worldPosition(level, local);
        // The world-space scan is skipped when projection does not move the muzzle by more than
        // about 0.001 block.
        if (world != null && world.distanceToSqr(local) > 1.0e-6) {
            captureFiringRounds(level, world, ref);
        }
    }

    private static void captureFiringRounds(Level level, Vec3 origin, CompoundTag ref) {
        AABB aabb = new AABB(origin, origin).inflate(ROUND_STAMP_RADIUS);
        for (Entity entity : level.getEntitiesOfClass(Entity.class, aabb, VestalihyBridge::isSteerableRound)) {
            CompoundTag data = entity.getPersistentData();
            // The first stamp wins. A round inside the radius of two launchers keeps whichever
            // reference reached it first.
            if (!data.contains(ROUND_REF_TAG)) {
                // Each round gets its own copy, so rounds never share one tag instance.
                data.put(ROUND_REF_TAG, ref.copy());
            }
        }
    }

    /**
     * Whether the entity is Vestalihy's malytka round.
     */
    private static boolean isSteerableRound(Entity entity) {
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return type != null && MOD_ID.equals(type.getNamespace()) && MALYTKA_ROUND.equals(type.getPath());
    }

    /**
     * Whether the player operates a computer that has the launcher this round was stamped
     * with among its missile launchers.
     */
    public static boolean isFireControlSteerable(Entity shell, Player player) {
        // Only server-side players can steer. A round without a stamped reference never can.
        if (shell == null || !(player instanceof ServerPlayer)) {
            return false;
        }

        BindingRef ref = BindingRef.load(shell.getPersistentData(), ROUND_REF_TAG);
        if (ref == null) {
            return false;
        }

        Level shotLevel = shell.level();
        for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            if (controller == null || controller.isRemoved()) {
                continue;
            }
            Level level = controller.getLevel();
            if (level == null || level.isClientSide
                    || shotLevel.getServer() == null || level.getServer() != shotLevel.getServer()
                    || !level.dimension().equals(shotLevel.dimension())) {
                continue;
            }
            if (!operates(controller, (ServerPlayer) player)) {
                continue;
            }
            for (BindingRef mount : controller.getMissileLaunchers()) {
                // The stamped reference must equal one of the operated computer's launcher
                // bindings.
                if (mount.equals(ref)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean operates(StabilizerControllerBlockEntity controller, ServerPlayer player) {
        if (controller.isSeatedMissileOperator(player)) {
            return true;
        }

        try {
            // Identity comparison. Any failure of the operator lookup counts as not operating.
            return controller.getAircraftMissileOperator() == player;
        } catch (Throwable ignored) {
            return false;
        }
    }


    /**
     * View of a Vestalihy launcher entity used by fire control.
     */
    public interface Launcher {

        /**
         * Whether this launcher has no shell ready to fire.
         */
        boolean fccIsEmpty();

        /**
         * Ask this tube to fire its loaded shell; false if it did not fire.
         */
        boolean fccLaunch();

        /**
         * The tube's aim direction in its own space; may be null or zero.
         */
        Vec3 fccDirection();
    }

}
