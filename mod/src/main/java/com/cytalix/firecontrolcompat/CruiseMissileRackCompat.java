/*
 * Takes over cruise missiles fired from two rack block types and flies them toward a target locked
 * by a stabilizer controller. fire stores the controller's target on the rack, queues a Pending
 * launch, runs the matching launch procedure and then looks for the new round near the muzzle;
 * adopt and collectLaunchedRounds bind other rounds that turn up later. Each caught round is
 * flagged, lifted clear if stuck in the ground, added to FLYING and tied to its rail through
 * static maps keyed by its UUID. tick collects pending launches, then flies every round and
 * rate-limits a log line. release and forget drop a round's chunk tickets and map entries.
 */
package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileRemoteSync;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.mixin.ArrowInGroundAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.myfirstmod.procedures.CruisemissilegoProcedure;
import net.mcreator.myfirstmod.procedures.CruisemissilelowgoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CruiseMissileRackCompat {
    private static final ResourceLocation CRUISE_RACK = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "cruisemissilerack");
    private static final ResourceLocation CRUISE_LOW_RACK = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "cruisemissilelowrack");
    private static final ResourceLocation CRUISE_MISSILE = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "cruisemissiletanshe");
    private static final ResourceLocation CRUISE_LOW_MISSILE = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "cruisemissilelowtanshe");
    /**
     * Current steering point per round UUID, read by holdSpeed; filled by claim and refreshLock,
     * and removed once the round arrives or is released.
     */
    private static final Map<UUID, Vec3> AIM = new ConcurrentHashMap<>();
    /**
     * Fraction of the gap between current and desired velocity closed per tick in holdSpeed.
     */
    private static final double TURN = 0.08;
    private static final boolean WRITE_AIM = true;
    /**
     * Speed every flying round is rescaled to on each tick, whether it is steering or not.
     */
    private static final double CRUISE_SPEED = 5.0;
    /**
     * The muzzle is taken to be this many blocks below the rack's block centre.
     */
    private static final double MUZZLE_DROP = 2.0;
    /**
     * Search radius around the muzzle; the cubic box query is narrowed to a sphere by comparing
     * against its square (64).
     */
    private static final double MUZZLE_SEARCH = 8.0;
    private static final String CRUISE_GUIDED_KEY = "CreateFireControlCruiseGuided";

    /**
     * Rescues an arrow-based round already stuck in the ground: it raises it 1.6 blocks and
     * relaunches it along its current motion at speed 5. If that motion is near zero (squared
     * length under 0.0001), it uses the horizontal part of the look vector instead, scaled by 5
     * without normalising. Entities that are not arrows, or arrows not in the ground, are left
     * alone.
     */
    private static void liftOutOfTheGround(Entity entity) {
        if (!(entity instanceof AbstractArrow arrow)) {
            return;
        }
        if (!((ArrowInGroundAccess)arrow).firecontrolcompat$isInGround()) {
            return;
        }
        try {
            Vec3 supposedTakeoff = arrow.position();
            arrow.setPos(supposedTakeoff.x, supposedTakeoff.y + 1.6, supposedTakeoff.z);
            Vec3 flight = arrow.getDeltaMovement();
            Vec3 leap = flight.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flight.normalize();
            Vec3 look = leap == Vec3.ZERO ? new Vec3(arrow.getLookAngle().x, 0.0, arrow.getLookAngle().z) : leap;
            arrow.setDeltaMovement(look.scale(5.0));
            ((ArrowInGroundAccess)arrow).firecontrolcompat$setInGround(false);
            // Flags the entity so its new velocity is sent to clients.
            arrow.hurtMarked = true;
            FireControlCompat.LOGGER.info("[firecontrolcompat] cruise lifted out of the ground round={} from={}", arrow.getUUID(), supposedTakeoff);
        } catch (RuntimeException | LinkageError thrown) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] cruise lift failed round={} error={}", arrow.getUUID(), thrown.toString());
        }
    }
    /**
     * Rounds currently being flown, compared by identity; every access synchronizes on the set
     * itself.
     */
    private static final Set<Entity> FLYING;
    /**
     * Pickup window in game ticks, used both for Pending expiry and for recentRail.
     */
    private static final long PICKUP_TICKS = 40L;
    /**
     * Radius within which adopt matches a spawned missile to a pending launch (compared squared,
     * 576).
     */
    private static final double CLAIM_SEARCH = 24.0;
    /**
     * Distance ahead of a round whose chunks get tickets at TICKING_DISTANCE.
     */
    private static final double TICKING_AHEAD = 24.0;
    /**
     * Longer distance ahead whose chunks get tickets at LOADED_DISTANCE.
     */
    private static final double LOADED_AHEAD = 160.0;
    private static final double PROBE_STEP = 8.0;
    private static final int TICKING_DISTANCE = 2;
    private static final int LOADED_DISTANCE = 0;
    /**
     * Ticket type keyed by round UUID, so each round's tickets are added and removed separately.
     */
    private static final TicketType<UUID> TICKET;
    /**
     * Launches still waiting for their round; guarded by synchronized (PENDING).
     */
    private static final List<Pending> PENDING;
    /**
     * Chunk tickets currently held per round UUID.
     */
    private static final Map<UUID, Path> PATHS;
    /**
     * Wall-clock time of the last flight report, used to limit it to one per second.
     */
    private static long lastReport;
    /**
     * Last rail fired and the game time it fired, used by recentRail and newestAim for rounds not
     * tied to a pending launch.
     */
    private static volatile BlockPos LAST_RAIL;
    private static volatile long LAST_RAIL_TICK;
    private static final Map<Level, StabilizerControllerBlockEntity> LAST_LAUNCH;
    private static final Map<Level, Long> LAST_LAUNCH_TICK;
    private static final long LAUNCH_MEMORY_TICKS = 100L;
    private static final String GUIDED_TAG = "CreateFireControlGuided";
    private static final String CRUISE_GUIDED_TAG = "CreateFireControlCruiseGuided";
    private static final String CONTROLLER_TAG = "CreateFireControlGuidedController";
    private static final String SUBLEVEL_TAG = "CreateFireControlGuidedControllerSubLevel";
    private static final String SUBLEVEL_KNOWN_TAG = "CreateFireControlGuidedControllerSubLevelKnown";
    /**
     * Ground aim per rail, keyed by the rail BlockPos hash code; filled in fire and read by
     * newestAim.
     */
    private static final Map<Integer, Vec3> LAST_AIM;
    /**
     * Rail each round was launched from; refreshLock uses it to find the controller to follow.
     */
    private static final Map<UUID, BlockPos> RAIL;
    /**
     * Last aim applied by refreshLock per round, the baseline for its jitter check.
     */
    private static final Map<UUID, Vec3> LAST_LOCK;
    /**
     * Rounds that came within 4 blocks of their aim; refreshLock stops retargeting them.
     */
    private static final Set<UUID> ARRIVED;
    private static long lastLockLog;

    private CruiseMissileRackCompat() {
    }

    /**
     * Recognises either cruise rack block by registry key; a null state gives false.
     */
    public static boolean isCruiseRack(BlockState state) {
        if (state == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return CRUISE_RACK.equals(id) || CRUISE_LOW_RACK.equals(id);
    }

    /**
     * Resolves the binding in the level and tests the block entity's state; a null level, null ref
     * or unresolved ref gives false.
     */
    public static boolean isCruiseRack(Level level, BindingRef ref) {
        BlockEntity entity = ref != null && level != null ? ref.resolve(level) : null;
        return entity != null && CruiseMissileRackCompat.isCruiseRack(entity.getBlockState());
    }

    /**
     * Delegates to MianbaoAircraftCompat.isRack using the default state of the block registered
     * under id.
     */
    public static boolean isRackId(ResourceLocation id) {
        return id != null && MianbaoAircraftCompat.isRack(BuiltInRegistries.BLOCK.get(id).defaultBlockState());
    }

    /**
     * Matches both cruise missile entity types by registry key.
     */
    public static boolean isCruiseMissile(Entity entity) {
        if (entity == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return CRUISE_MISSILE.equals(id) || CRUISE_LOW_MISSILE.equals(id);
    }

    public static boolean isLowCruiseMissile(Entity entity) {
        return entity != null && CRUISE_LOW_MISSILE.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    /**
     * Launch sequence, in this order. The target is stored on the rack and the ground point is
     * filed in LAST_AIM. LAST_RAIL is set and the Pending entry is queued before the launch
     * procedure runs, so any round claimed during that call can find both. After the procedure, an
     * immediate muzzle search tries to catch the round. Returns false only for a non-server level
     * or a null position, and true otherwise, even if no round was caught.
     */
    public static boolean fire(Level level, BlockPos rackPos) {
        if (!(level instanceof ServerLevel server) || rackPos == null) {
            return false;
        }
        BlockState rackState = server.getBlockState(rackPos);
        CruiseMissileRackCompat.aimTheRail(server, rackPos);
        Vec3 ground = BombRackCompat.groundPointOf(server, rackPos);
        if (ground != null) {
            LAST_AIM.put(rackPos.hashCode(), ground);
            FireControlCompat.LOGGER.info("[firecontrolcompat] cruise aim filed rail={} point={}", rackPos, ground);
        }
        LAST_RAIL = rackPos.immutable();
        LAST_RAIL_TICK = server.getGameTime();
        synchronized (PENDING) {
            PENDING.add(new Pending(server, rackPos.immutable(), server.getGameTime() + PICKUP_TICKS));
        }
        // The low rack gets the low launch procedure; any other state gets the standard one.
        if (CruiseMissileRackCompat.isLowRack(rackState)) {
            CruisemissilelowgoProcedure.execute(server, rackPos.getX(), rackPos.getY(), rackPos.getZ());
        } else {
            CruisemissilegoProcedure.execute(server, rackPos.getX(), rackPos.getY(), rackPos.getZ());
        }
        boolean caught = CruiseMissileRackCompat.rememberLaunchedRound(server, rackPos);
        FireControlCompat.LOGGER.info("[firecontrolcompat] cruise rail fired rail={} round={}", rackPos, caught ? "caught" : "waiting");
        return true;
    }

    /**
     * Returns the last fired rail while it is at most 40 ticks old, measured with the given
     * level's game time. For example, a rail fired at tick 1000 is still returned at tick 1040 but
     * not at tick 1041.
     */
    private static BlockPos recentRail(Level level) {
        BlockPos lastRail = LAST_RAIL;
        if (lastRail == null || level == null) {
            return null;
        }
        long age = level.getGameTime() - LAST_RAIL_TICK;
        return age <= PICKUP_TICKS ? lastRail : null;
    }

    /**
     * Order matters: rounds caught this tick are flown in the same tick, and the report reflects
     * the updated set.
     */
    public static void tick() {
        CruiseMissileRackCompat.collectLaunchedRounds();
        CruiseMissileRackCompat.flyRounds();
        CruiseMissileRackCompat.reportFlight();
    }

    /**
     * Works on a snapshot taken under the lock, so the muzzle search and claim run without holding
     * PENDING. Each entry is then removed under the lock by identity, since Pending does not
     * override equals.
     */
    private static void collectLaunchedRounds() {
        List<Pending> older;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) {
                return;
            }
            older = List.copyOf(PENDING);
        }
        for (Pending pending : older) {
            Level level = pending.level;
            // a pending launch is finished once its round is caught or its pickup window has passed
            boolean done = level == null || CruiseMissileRackCompat.rememberLaunchedRound(level, pending.pos) || level.getGameTime() > pending.until;
            if (!done) continue;
            synchronized (PENDING) {
                PENDING.remove(pending);
            }
        }
    }

    /**
     * Logs at most once per second of wall-clock time. Every live round in FLYING is counted, but
     * only the first three are described. Each description gives the position, age, speed rounded
     * to two decimals, ticks since the stored CreateFireControlNativeTick value (-1 with no level)
     * and the chunk state.
     */
    private static void reportFlight() {
        long now = System.currentTimeMillis();
        if (now - lastReport < 1000L) {
            return;
        }
        lastReport = now;
        int flying = 0;
        StringBuilder report = new StringBuilder();
        synchronized (FLYING) {
            for (Entity e : FLYING) {
                // The pre-increment counts every live round even after the third, so the logged
                // total stays accurate.
                if (e == null || e.isRemoved() || ++flying > 3) continue;
                Vec3 where = MianbaoMissileCompat.getWorldPosition(e);
                Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(e);
                ServerLevel level = MianbaoMissileCompat.getRootServerLevel(e);
                BlockPos block = BlockPos.containing(where);
                long ticked = level == null ? -1L : level.getGameTime() - e.getPersistentData().getLong("CreateFireControlNativeTick");
                String chunk = level == null ? "no-level" : (!level.hasChunkAt(block) ? "unloaded" : (level.isPositionEntityTicking(block) ? "ticking" : "loaded"));
                if (flying > 1) {
                    report.append(' ');
                }
                report.append('(').append((int)where.x).append(',').append((int)where.y).append(',').append((int)where.z).append(" world=").append((int)where.x).append(',').append((int)where.y).append(',').append((int)where.z).append(" age=").append(e.tickCount).append(" speed=").append(Math.round(velocity.length() * 100.0) / 100.0).append(" ticked=").append(ticked).append(" chunk=").append(chunk).append(')');
            }
        }
        if (flying > 0) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] cruise flight rounds={} {}", flying, report);
        }
    }

    private static boolean isLowRack(BlockState state) {
        return state != null && CRUISE_LOW_RACK.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /**
     * Stores the bound controller's target on the rack's persistent data. The boolean under the
     * fixed key records whether a target exists, and target_x/y/z are written only when one does.
     * setChanged marks the block entity as needing a save.
     */
    private static void aimTheRail(ServerLevel level, BlockPos rackPos) {
        BlockEntity rack = level.getBlockEntity(rackPos);
        if (rack == null) {
            return;
        }
        Vec3 target = CruiseMissileRackCompat.aimedTarget(level, rackPos);
        rack.getPersistentData().putBoolean("\u9367\u612d\u7223\u59af\u2033\u7d21", target != null);
        if (target != null) {
            rack.getPersistentData().putDouble("target_x", target.x);
            rack.getPersistentData().putDouble("target_y", target.y);
            rack.getPersistentData().putDouble("target_z", target.z);
        }
        rack.setChanged();
        FireControlCompat.LOGGER.info("[firecontrolcompat] cruise rail aimed rail={} point={}", rackPos, target);
    }

    /**
     * Scans loaded controllers in iteration order and returns the first snapshot centre whose
     * controller binds this rack, matched either by resolving to the same block entity or by
     * position. Controllers without a level or a snapshot centre are skipped.
     */
    private static Vec3 aimedTarget(ServerLevel level, BlockPos rackPos) {
        BlockEntity rack = level.getBlockEntity(rackPos);
        if (rack == null) {
            return null;
        }
        for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            if (controller == null || controller.getLevel() == null) continue;
            StabilizerControllerBlockEntity.GroundTargetSnapshot target = controller.getAirToGroundTargetSnapshot();
            if (target == null || target.center() == null) continue;
            for (BindingRef ref : controller.getAircraftMissileRacks()) {
                if (ref.resolve(controller.getLevel()) != rack && !ref.matches(level, rackPos)) continue;
                return target.center();
            }
        }
        return null;
    }

    /**
     * True only when the cycle holds at least one cruise rack and none of its other stops is an
     * AIR_TO_GROUND_DIRECT weapon. An empty cycle gives false.
     */
    public static boolean namesAirToGroundSlot(Level level, List<BindingRef> cycle) {
        boolean sawOurs = false;
        for (BindingRef stop : cycle) {
            if (CruiseMissileRackCompat.isCruiseRack(level, stop)) {
                sawOurs = true;
                continue;
            }
            if (MianbaoAircraftCompat.weaponAt(level, stop) != MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT) continue;
            return false;
        }
        return sawOurs;
    }

    /**
     * Picks the cruise missile closest to the muzzle point within 8 blocks. Candidates already
     * bound to a different rail are skipped, while unbound ones pass because the default is this
     * rail. Ties go to the later entity in the list, because the test is <=.
     */
    private static boolean rememberLaunchedRound(Level level, BlockPos rackPos) {
        Vec3 release = Vec3.atCenterOf(rackPos).add(0.0, -MUZZLE_DROP, 0.0);
        Entity entity = null;
        double best = MUZZLE_SEARCH * MUZZLE_SEARCH;
        List<Entity> loose = level.getEntitiesOfClass(Entity.class, new AABB(release, release).inflate(MUZZLE_SEARCH));
        for (Entity e : loose) {
            double d;
            if (!CruiseMissileRackCompat.isCruiseMissile(e) || !rackPos.equals(RAIL.getOrDefault(e.getUUID(), rackPos)) || !((d = e.position().distanceToSqr(release)) <= best)) continue;
            best = d;
            entity = e;
        }
        if (entity == null) {
            return false;
        }
        // claim returns true for any non-null entity, so a found round is always bound to this
        // rail.
        boolean claimed = CruiseMissileRackCompat.claim(entity, "rail");
        if (claimed) {
            RAIL.put(entity.getUUID(), rackPos.immutable());
        }
        return claimed;
    }

    /**
     * Takes over a cruise missile by one of two routes. If it lies within 24 blocks of the muzzle
     * of an unclaimed pending launch, that launch is marked claimed so it binds no other round,
     * and the round is tied to that rail. If no pending launch matches but a rail fired within the
     * pickup window and the round is not already flagged, it is taken as a stray of that rail.
     */
    public static void adopt(Entity entity) {
        if (!CruiseMissileRackCompat.isCruiseMissile(entity)) {
            return;
        }
        Vec3 position = entity.position();
        boolean own = false;
        BlockPos launchedFrom = null;
        synchronized (PENDING) {
            for (Pending pending : PENDING) {
                // The muzzle point is computed from the rack's block centre via
                // SubLevelPositions.worldPosition, then lowered by MUZZLE_DROP.
                if (pending.claimed || !(position.distanceToSqr(SubLevelPositions.worldPosition(pending.level, Vec3.atCenterOf(pending.pos)).add(0.0, -MUZZLE_DROP, 0.0)) <= CLAIM_SEARCH * CLAIM_SEARCH)) continue;
                pending.claimed = true;
                own = true;
                launchedFrom = pending.pos;
                break;
            }
        }
        BlockPos recent = CruiseMissileRackCompat.recentRail(entity.level());
        if (own) {
            CruiseMissileRackCompat.claim(entity, "rail-spawn", CruiseMissileRackCompat.newestAim());
            if (launchedFrom != null) {
                RAIL.put(entity.getUUID(), launchedFrom);
            }
        } else if (recent != null && !entity.getPersistentData().getBoolean("CreateFireControlCruiseGuided")) {
            CruiseMissileRackCompat.claim(entity, "stray", CruiseMissileRackCompat.newestAim());
            RAIL.put(entity.getUUID(), recent);
        }
    }

    private static boolean claim(Entity entity, String source) {
        return CruiseMissileRackCompat.claim(entity, source, null);
    }

    /**
     * Aim filed for the last fired rail, or null if no rail has fired or that rail filed no ground
     * point.
     */
    private static Vec3 newestAim() {
        BlockPos lastRail = LAST_RAIL;
        return lastRail == null ? null : LAST_AIM.get(lastRail.hashCode());
    }

    /**
     * Flags the round, lifts it if grounded, and binds an aim: the given one, otherwise the newest
     * filed aim. With neither, no AIM entry is made and holdSpeed only keeps speed. Joining FLYING
     * is idempotent, so the log line appears once per round.
     */
    private static boolean claim(Entity entity, String source, Vec3 aim) {
        if (entity == null) {
            return false;
        }
        CruiseMissileRackCompat.markTakenOver(entity);
        CruiseMissileRackCompat.liftOutOfTheGround(entity);
        Vec3 resolvedAim = aim != null ? aim : CruiseMissileRackCompat.newestAim();
        if (resolvedAim != null) {
            AIM.put(entity.getUUID(), resolvedAim);
            FireControlCompat.LOGGER.info("[firecontrolcompat] cruise aim bound round={} aim={}", entity.getUUID(), resolvedAim);
        }
        boolean added = false;
        synchronized (FLYING) {
            added = FLYING.add(entity);
        }
        if (added) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] cruise round caught via {} type={} pos={} guided={}", source, BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), entity.position(), entity.getPersistentData().getBoolean("CreateFireControlCruiseGuided"));
        }
        return true;
    }

    /**
     * Sets the persistent flag that adopt checks before treating a round as a stray; any failure
     * is swallowed.
     */
    private static void markTakenOver(Entity entity) {
        try {
            entity.getPersistentData().putBoolean("CreateFireControlCruiseGuided", true);
        }
        catch (Throwable ignored) {
        }
    }

    /**
     * Runs under the FLYING lock. Dead or removed rounds are released and dropped through the
     * iterator. For live rounds, chunks ahead are ticketed before any movement step; low missiles
     * are broadcast; the lock refresh runs before holdSpeed so a new aim takes effect on the same
     * tick.
     */
    private static void flyRounds() {
        synchronized (FLYING) {
            if (FLYING.isEmpty()) {
                return;
            }
            Iterator<Entity> iterator = FLYING.iterator();
            while (iterator.hasNext()) {
                Entity entity = iterator.next();
                if (entity == null || entity.isRemoved() || !entity.isAlive()) {
                    CruiseMissileRackCompat.release(entity);
                    iterator.remove();
                    continue;
                }
                CruiseMissileRackCompat.keepLoaded(entity);
                MianbaoMissileCompat.advanceIfNativeTickMissed(entity);
                if (CruiseMissileRackCompat.isLowCruiseMissile(entity)) {
                    MianbaoMissileRemoteSync.broadcast(entity);
                }
                CruiseMissileRackCompat.refreshLock(entity);
                CruiseMissileRackCompat.holdSpeed(entity);
            }
        }
    }

    /**
     * Re-reads the target of the controller bound to the round's rail and replaces its aim when
     * the point has moved. Rounds that already arrived, or that have no rail, level, live
     * controller or target, keep their current aim. The log is limited to once per second across
     * all rounds, and any throwable is swallowed.
     */
    private static void refreshLock(Entity entity) {
        try {
            long now;
            UUID round = entity.getUUID();
            if (ARRIVED.contains(round)) {
                return;
            }
            BlockPos rail = RAIL.get(round);
            if (rail == null) {
                return;
            }
            ServerLevel level = MianbaoMissileCompat.getRootServerLevel(entity);
            if (level == null) {
                return;
            }
            StabilizerControllerBlockEntity controller = CruiseMissileRackCompat.controllerForRail(level, rail);
            if (controller == null || controller.isRemoved()) {
                return;
            }
            StabilizerControllerBlockEntity.GroundTargetSnapshot target = controller.getAirToGroundTargetSnapshot();
            if (target == null || target.center() == null) {
                return;
            }
            Vec3 point = target.center();
            // Jitter is measured against the last aim applied, not against the previous tick's
            // point.
            Vec3 previous = LAST_LOCK.get(round);
            // ignore target jitter under half a block
            if (previous != null && previous.distanceToSqr(point) < 0.25) {
                return;
            }
            LAST_LOCK.put(round, point);
            AIM.put(round, point);
            if ((now = System.currentTimeMillis()) - lastLockLog < 1000L) {
                return;
            }
            lastLockLog = now;
            FireControlCompat.LOGGER.info("[firecontrolcompat] cruise-lock: target={} point={} updatedTick={}", target.id(), point, level.getGameTime());
        }
        catch (Throwable ignored) {
        }
    }

    /**
     * Same matching as aimedTarget, but returns the controller itself. When the rail has no block
     * entity, only the position match can succeed.
     */
    private static StabilizerControllerBlockEntity controllerForRail(ServerLevel level, BlockPos rail) {
        BlockEntity rack = level.getBlockEntity(rail);
        for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            if (controller == null || controller.getLevel() == null) continue;
            for (BindingRef ref : controller.getAircraftMissileRacks()) {
                if ((rack == null || ref.resolve(controller.getLevel()) != rack) && !ref.matches(level, rail)) continue;
                return controller;
            }
        }
        return null;
    }

    /**
     * Keeps the round at CRUISE_SPEED and, if it has an aim, turns it gradually toward that aim.
     * Within 4 blocks (squared distance under 16) the aim is dropped and the round marked arrived,
     * and from then on only its speed is held. Example: current (5,0,0), desired (0,0,5) gives
     * (4.6,0,0.4), which is rescaled to about (4.98,0,0.43).
     */
    private static void holdSpeed(Entity entity) {
        Vec3 current = MianbaoMissileCompat.getWorldVelocity(entity);
        double mag = current.length();
        Vec3 target = AIM.get(entity.getUUID());
        if (target != null) {
            Vec3 toTarget = target.subtract(entity.position());
            if (toTarget.lengthSqr() < 16.0) {
                AIM.remove(entity.getUUID());
                ARRIVED.add(entity.getUUID());
                if (mag > 1.0E-4) {
                    MianbaoMissileCompat.setWorldVelocity(entity, current.scale(CRUISE_SPEED / mag));
                }
                return;
            }
            Vec3 direction = toTarget.normalize();
            Vec3 desired = direction.scale(CRUISE_SPEED);
            // blend a fraction of the way toward the target heading, then restore cruise speed
            Vec3 turned = (mag < 0.05 ? desired : current).add(desired.subtract(mag < 0.05 ? desired : current).scale(TURN));
            double turnedSpeed = turned.length();
            if (turnedSpeed > 1.0E-6) {
                MianbaoMissileCompat.setWorldVelocity(entity, turned.scale(CRUISE_SPEED / turnedSpeed));
            }
            return;
        }
        if (mag > 1.0E-4) {
            MianbaoMissileCompat.setWorldVelocity(entity, current.scale(CRUISE_SPEED / mag));
        }
    }

    /**
     * Keeps two sets of chunk tickets per round, refreshed every tick along its horizontal
     * heading. Chunks within 24 blocks are held at distance 2 and chunks within 160 blocks at
     * distance 0. If the round's root level changes, the old tickets are released first, so hold
     * starts from empty sets. Failures are swallowed.
     */
    private static void keepLoaded(Entity entity) {
        try {
            ServerLevel level = MianbaoMissileCompat.getRootServerLevel(entity);
            if (level == null) {
                return;
            }
            UUID owner = entity.getUUID();
            Path path = PATHS.computeIfAbsent(owner, round -> new Path());
            if (path.level != level) {
                CruiseMissileRackCompat.release(path);
                path.level = level;
            }
            path.owner = owner;
            Vec3 where = MianbaoMissileCompat.getWorldPosition(entity);
            Vec3 heading = MianbaoMissileCompat.getWorldVelocity(entity);
            HashSet<ChunkPos> ticking = new HashSet<ChunkPos>();
            CruiseMissileRackCompat.ahead(ticking, where, heading, TICKING_AHEAD);
            HashSet<ChunkPos> loaded = new HashSet<ChunkPos>();
            CruiseMissileRackCompat.ahead(loaded, where, heading, LOADED_AHEAD);
            CruiseMissileRackCompat.hold(level, path.ticking, ticking, TICKING_DISTANCE, owner);
            CruiseMissileRackCompat.hold(level, path.loaded, loaded, LOADED_DISTANCE, owner);
        }
        catch (Throwable ignored) {
        }
    }

    // collects the chunks along the horizontal flight line up to the given reach
    private static void ahead(Set<ChunkPos> keep, Vec3 where, Vec3 heading, double reach) {
        // The round's own chunk is always kept, even with no horizontal motion. From there, steps
        // of 8 blocks are taken until reach; for example, reach 24 from x=10 heading +x probes 18,
        // 26 and 34, giving chunks 0, 1 and 2.
        keep.add(CruiseMissileRackCompat.chunkOf(where.x, where.z));
        double flat = Math.sqrt(heading.x * heading.x + heading.z * heading.z);
        if (flat <= 1.0E-4 || reach <= 0.0) {
            return;
        }
        double dx = heading.x / flat * PROBE_STEP;
        double dz = heading.z / flat * PROBE_STEP;
        double x = where.x;
        double z = where.z;
        double travelled = 0.0;
        while (travelled < reach) {
            keep.add(CruiseMissileRackCompat.chunkOf(x += dx, z += dz));
            travelled += PROBE_STEP;
        }
    }

    /**
     * Floors before shifting, so x=-1 falls in chunk -1 and x=15.9 in chunk 0.
     */
    private static ChunkPos chunkOf(double x, double z) {
        return new ChunkPos(Mth.floor(x) >> 4, Mth.floor(z) >> 4);
    }

    /**
     * Applies only the difference between held and wanted: tickets for chunks no longer wanted are
     * removed and tickets for new ones added, then held becomes a copy of wanted.
     */
    private static void hold(ServerLevel level, Set<ChunkPos> held, Set<ChunkPos> wanted, int distance, UUID owner) {
        for (ChunkPos chunk : held) {
            if (wanted.contains(chunk)) continue;
            level.getChunkSource().removeRegionTicket(TICKET, chunk, distance, owner, true);
        }
        for (ChunkPos chunk : wanted) {
            if (held.contains(chunk)) continue;
            level.getChunkSource().addRegionTicket(TICKET, chunk, distance, owner, true);
        }
        held.clear();
        held.addAll(wanted);
    }

    /**
     * Drops every per-round entry and its chunk tickets; FLYING membership is handled by the
     * callers.
     */
    private static void release(Entity entity) {
        if (entity == null) {
            return;
        }
        CruiseMissileRackCompat.release(PATHS.remove(entity.getUUID()));
        RAIL.remove(entity.getUUID());
        LAST_LOCK.remove(entity.getUUID());
        AIM.remove(entity.getUUID());
        ARRIVED.remove(entity.getUUID());
    }

    /**
     * Removal uses the same distances as hold, so each removal matches the ticket that was added.
     * level is cleared but owner is kept, and the next keepLoaded sets a fresh level.
     */
    private static void release(Path path) {
        if (path == null || path.level == null || path.owner == null) {
            return;
        }
        try {
            for (ChunkPos chunk : path.ticking) {
                path.level.getChunkSource().removeRegionTicket(TICKET, chunk, TICKING_DISTANCE, path.owner, true);
            }
            for (ChunkPos chunk : path.loaded) {
                path.level.getChunkSource().removeRegionTicket(TICKET, chunk, LOADED_DISTANCE, path.owner, true);
            }
        }
        catch (Throwable ignored) {
        }
        path.ticking.clear();
        path.loaded.clear();
        path.level = null;
    }

    /**
     * Public removal path: takes the round out of FLYING under its lock, then releases its tickets
     * and map entries.
     */
    public static void forget(Entity entity) {
        synchronized (FLYING) {
            FLYING.remove(entity);
        }
        CruiseMissileRackCompat.release(entity);
    }

    static {
        FireControlCompat.LOGGER.info("[firecontrolcompat] cruise rail support: lock-only build");
        FLYING = Collections.newSetFromMap(new IdentityHashMap<>());
        TICKET = TicketType.create("firecontrolcompat_cruise_round", UUID::compareTo);
        PENDING = new ArrayList<Pending>();
        PATHS = new HashMap<UUID, Path>();
        LAST_LAUNCH = new ConcurrentHashMap<>();
        LAST_LAUNCH_TICK = new ConcurrentHashMap<>();
        LAST_AIM = new ConcurrentHashMap<>();
        RAIL = new ConcurrentHashMap<>();
        LAST_LOCK = new ConcurrentHashMap<>();
        ARRIVED = ConcurrentHashMap.newKeySet();
    }

    /**
     * A launch waiting for its round: the rack's level and position, the last game tick it may be
     * picked up, and whether adopt has already matched a round to it.
     */
    private static final class Pending {
        private final Level level;
        private final BlockPos pos;
        private final long until;
        private boolean claimed;

        private Pending(Level level, BlockPos pos, long until) {
            this.level = level;
            this.pos = pos;
            this.until = until;
        }
    }

    /**
     * Chunk tickets held for one round, with the owner UUID and level needed to remove them later.
     */
    private static final class Path {
        private UUID owner;
        private ServerLevel level;
        private final Set<ChunkPos> ticking = new HashSet<ChunkPos>();
        private final Set<ChunkPos> loaded = new HashSet<ChunkPos>();

        private Path() {
        }
    }
}
