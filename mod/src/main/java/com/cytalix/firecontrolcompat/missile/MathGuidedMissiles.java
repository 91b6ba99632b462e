/*
 * Adopts selected missile and glide-bomb entities into the stabilized-turret pack's mathematical
 * missile manager and drives them on each server tick. onJoin filters by entity-type registry key.
 * Bombs are adopted only when BombRackCompat claims the release, other candidates only when
 * GuidedMissileMode reports them mathematical, and adoption writes the adopted, math-guided and
 * pack-engine tags into persistent data. onTick collects the distinct root levels and walks the
 * manager's missile list for each. Bombs get their target converted to world space once and the
 * pack's glide procedure invoked reflectively, beam-riding rounds get their own math tick, trail
 * and state broadcast, and the manager advances both kinds. Per-entity logs are deduplicated by
 * UUID, and the in-flight peak is logged at most once per WINDOW_TICKS of game time.
 */
package com.cytalix.firecontrolcompat.missile;

import com.hooya.stabilizedturret.content.controller.GuidedMissileMode;
import com.hooya.stabilizedturret.content.controller.MathematicalMissileManager;
import com.cytalix.firecontrolcompat.BombRackCompat;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.IrAtgm;
import com.cytalix.firecontrolcompat.StartupProbe;
import com.cytalix.firecontrolcompat.SubLevelPositions;
import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "firecontrolcompat")
public final class MathGuidedMissiles {

    static {
        StartupProbe.staticBegin("MathGuidedMissiles");
    }

    private static final String PREFIX = "[firecontrolcompat] ";

    private static final String NAMESPACE = "firecontrolcompat";
    /**
     * Registry paths in this mod's namespace that count as candidates; the entity must also be a
     * BeamRidingMissileEntity.
     */
    private static final Set<String> PATHS = Set.of(
            "infrared_tanshe",
            "heavy_aa_tanshe",
            "neva_tanshe",
            "ir_atgm_tanshe");

    private static final String BOMB_NAMESPACE = "mianbaos_modernwarfare";
    /**
     * Bomb type from the other pack's namespace; any entity of this type is a candidate whatever
     * its class.
     */
    private static final Set<String> BOMB_PATHS = Set.of("glidebombtanshe");

    private static final String ADOPTED_TAG = "CreateFireControlAaGuided";

    /**
     * Marks entities this class adopted. isMathGuided reads it, and the driving log prints "ours"
     * or "pack" from it.
     */
    public static final String MATH_TAG = "firecontrolcompat:math_guided";

    // Set once a bomb's target has been converted to world space.
    private static final String BOMB_TARGET_WORLD_TAG = "firecontrolcompat:math_bomb_world";

    /**
     * Pack-side tag that adoption overwrites with PACK_ENGINE_PARKED.
     */
    private static final String PACK_ENGINE_TAG = "fadongji1";

    private static final double PACK_ENGINE_PARKED = 900.0D;

    /**
     * UUIDs already reported by reportJoined, while DRIVEN plays the same role for the driving
     * log. Both keep insertion order and are reset once they exceed REPORTED_CAP.
     */
    private static final Set<String> REPORTED = new LinkedHashSet<>();

    private static final Set<String> DRIVEN = new LinkedHashSet<>();

    private static final int REPORTED_CAP = 256;

    private static final long WINDOW_TICKS = 100L;

    /**
     * Cached reflective handle; glideTrailLooked makes the class lookup run once instead of on
     * every bomb tick.
     */
    private static Method GLIDE_TRAIL;
    private static boolean glideTrailLooked;

    /**
     * Shared across all root levels: windowAt is the game time of the last flying-count log, and
     * windowPeak is the highest count seen since then.
     */
    private static long windowAt;
    private static int windowPeak;
    static {
        StartupProbe.staticEnd("MathGuidedMissiles");
    }

    private MathGuidedMissiles() {
    }

    /**
     * Bombs qualify only after this class has tagged them math-guided. Other candidates qualify as
     * beam-riding missiles, which isMathCandidate already requires for this mod's namespace.
     */
    public static boolean isMathEligible(Entity entity) {
        if (!isMathCandidate(entity)) {
            return false;
        }
        if (isMathBomb(entity)) {
            return isMathGuided(entity);
        }
        return entity instanceof BeamRidingMissileEntity;
    }

    /**
     * Decides by registry key rather than by class alone, and any failure while resolving the key
     * counts as not a candidate.
     */
    public static boolean isMathCandidate(Entity entity) {
        if (entity == null) {
            return false;
        }
        ResourceLocation key;
        try {
            EntityType<?> type = entity.getType();
            key = type == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(type);
        } catch (Throwable ignored) {
            return false;
        }
        if (key == null) {
            return false;
        }
        if (NAMESPACE.equals(key.getNamespace())) {
            return entity instanceof BeamRidingMissileEntity && PATHS.contains(key.getPath());
        }
        if (BOMB_NAMESPACE.equals(key.getNamespace())) {
            return BOMB_PATHS.contains(key.getPath());
        }
        return false;
    }

    public static boolean isMathBomb(Entity entity) {
        if (entity == null) {
            return false;
        }
        try {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            return key != null
                    && BOMB_NAMESPACE.equals(key.getNamespace())
                    && BOMB_PATHS.contains(key.getPath());
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isMathGuided(Entity entity) {
        try {
            return entity != null && entity.getPersistentData().getBoolean(MATH_TAG);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A triggered launch counts as spawned without asking the manager. Otherwise membership in
     * MathematicalMissileManager decides, and a failed lookup reads as not spawned.
     */
    public static boolean spawned(Entity entity, boolean triggered) {
        if (triggered) {
            return true;
        }
        try {
            return entity != null && MathematicalMissileManager.contains(entity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * HIGHEST priority makes this run before lower-priority join listeners, so they already see
     * the tags.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        try {

            if (event == null || event.getLevel() == null || event.getLevel().isClientSide()) {
                return;
            }
            Entity entity = event.getEntity();
            if (!isMathCandidate(entity)) {
                return;
            }
            if (isMathBomb(entity)) {

                // A bomb is adopted only if the rack layer returns a non-null claim for this
                // release; unclaimed bombs are left untouched.
                if (BombRackCompat.claimMathRelease(event.getLevel(), entity) == null) {
                    return;
                }
                entity.getPersistentData().putBoolean(ADOPTED_TAG, true);
                entity.getPersistentData().putBoolean(MATH_TAG, true);
                entity.getPersistentData().putDouble(PACK_ENGINE_TAG, PACK_ENGINE_PARKED);
                reportJoined(entity, event.getLevel());
                return;
            }
            if (!mathematical(entity)) {
                return;
            }
            // The target is converted before tagging, and its own failures are caught inside, so a
            // conversion error does not stop adoption.
            firecontrolcompat$worldSpaceTarget(entity, event.getLevel());
            entity.getPersistentData().putBoolean(ADOPTED_TAG, true);
            entity.getPersistentData().putBoolean(MATH_TAG, true);
            entity.getPersistentData().putDouble(PACK_ENGINE_TAG, PACK_ENGINE_PARKED);
            reportJoined(entity, event.getLevel());
        } catch (Throwable throwable) {
            // Any exception stops adoption for this entity but is logged rather than passed back
            // to the event bus.
            FireControlCompat.LOGGER.info("{}math-guided: join hook skipped: {}", PREFIX, throwable.toString());
        }
    }

    private static boolean mathematical(Entity entity) {
        try {
            return GuidedMissileMode.mathematical(entity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Rewrites a stored target that lies in plot space as its world position. Targets already in
     * world space, or ones that would move less than 0.001 blocks (squared distance under 1.0E-6),
     * are left as they are.
     */
    private static void firecontrolcompat$worldSpaceTarget(Entity entity, Level level) {
        try {
            Vec3 stored = IrAtgm.targetOf(entity);
            if (stored == null || !SubLevelPositions.inPlotSpace(level, stored)) {
                return;
            }
            Vec3 world = SubLevelPositions.worldPosition(level, stored);
            if (world == null || world.distanceToSqr(stored) < 1.0E-6) {
                return;
            }
            IrAtgm.retarget(entity, world);
            FireControlCompat.LOGGER.info("{}math-guided: target space=world stored={} world={} round={}",
                    PREFIX, stored, world, nameOf(entity));
        } catch (Throwable throwable) {
            FireControlCompat.LOGGER.info("{}math-guided: target space skipped: {}", PREFIX, throwable.toString());
        }
    }

    private static void reportJoined(Entity entity, Level level) {
        String key = entity.getUUID().toString();
        if (!REPORTED.add(key)) {
            return;
        }
        // Past 256 entries the set is cleared and reseeded with the current key, so older UUIDs
        // can be reported again later.
        if (REPORTED.size() > REPORTED_CAP) {
            REPORTED.clear();
            REPORTED.add(key);
        }
        FireControlCompat.LOGGER.info("{}math-guided: type={} eligible=true root={} pos={} speed={}",
                PREFIX,
                nameOf(entity),
                level.dimension().location(),
                String.format(Locale.ROOT, "%.1f,%.1f,%.1f",
                        entity.getX(), entity.getY(), entity.getZ()),
                String.format(Locale.ROOT, "%.3f", entity.getDeltaMovement().length()));
    }

    private static String nameOf(Entity entity) {
        try {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            return key == null ? entity.getType().toString() : key.toString();
        } catch (Throwable ignored) {
            return "?";
        }
    }

    private static void firecontrolcompat$reportDriven(Entity entity) {
        try {
            String key = entity.getUUID().toString();
            if (!DRIVEN.add(key)) {
                return;
            }
            if (DRIVEN.size() > REPORTED_CAP) {
                DRIVEN.clear();
                DRIVEN.add(key);
            }
            FireControlCompat.LOGGER.info("{}math-guided: driving type={} adopted={} trail=per-tick bvr=per-tick pos={}",
                    PREFIX,
                    nameOf(entity),
                    isMathGuided(entity) ? "ours" : "pack",
                    String.format(Locale.ROOT, "%.1f,%.1f,%.1f",
                            entity.getX(), entity.getY(), entity.getZ()));
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTick(ServerTickEvent.Post event) {
        try {
            MinecraftServer server = event.getServer();
            if (server == null) {
                return;
            }

            // Levels are collapsed to their roots in a set, so a root shared by several levels is
            // driven only once per server tick, in first-seen order.
            Set<ServerLevel> roots = new LinkedHashSet<>();
            for (ServerLevel level : server.getAllLevels()) {
                if (level == null) {
                    continue;
                }
                ServerLevel root = MathIntercept.rootOf(level);
                if (root != null) {
                    roots.add(root);
                }
            }
            for (ServerLevel root : roots) {
                firecontrolcompat$drive(root);
            }
        } catch (Throwable throwable) {
            FireControlCompat.LOGGER.info("{}math-guided: tick hook skipped: {}", PREFIX, throwable.toString());
        }
    }

    private static void firecontrolcompat$drive(ServerLevel level) {
        List<Entity> flights;
        try {
            flights = MathematicalMissileManager.missiles(level);
        } catch (Throwable ignored) {
            return;
        }
        // A manager failure or an empty list skips the level without touching the window log.
        if (flights == null || flights.isEmpty()) {
            return;
        }

        int flying = 0;
        for (Entity flight : flights) {
            if (!isMathCandidate(flight)) {
                continue;
            }
            firecontrolcompat$reportDriven(flight);
            if (isMathBomb(flight)) {
                // Bombs are counted as flying before the removal checks, so a bomb already removed
                // still counts toward the peak.
                flying++;
                try {
                    if (!flight.isRemoved()) {
                        firecontrolcompat$bombTick(level, flight);
                    }
                    // Each step is skipped once the bomb has been removed, including removal by
                    // the step just before it.
                    if (!flight.isRemoved()) {
                        MathematicalMissileManager.advance(flight);
                    }
                } catch (Throwable throwable) {
                    FireControlCompat.LOGGER.info("{}math-guided: bomb {} skipped: {}",
                            PREFIX, flight.getUUID(), throwable.toString());
                    // A failure in either step discards the bomb.
                    flight.discard();
                }
                continue;
            }
            if (!(flight instanceof BeamRidingMissileEntity round)) {
                continue;
            }
            flying++;
            try {
                if (!flight.isRemoved() && flight.isAlive()) {
                    // The math tick needs the round to be both present and alive, while
                    // accumulateFlight below runs regardless.
                    round.firecontrolcompat$mathTick(level);
                }
                round.firecontrolcompat$accumulateFlight();

                if (!flight.isRemoved()) {
                    MathematicalMissileManager.advance(flight);
                }

                if (!flight.isRemoved()) {
                    // Trail failures are logged and swallowed, so unlike failures in the other
                    // steps they do not discard the round.
                    try {
                        MissileTrailParticles.emit(level, round);
                    } catch (Throwable throwable) {
                        FireControlCompat.LOGGER.info("{}math-guided: trail {} skipped: {}",
                                PREFIX, flight.getUUID(), throwable.toString());
                    }
                }
                if (!flight.isRemoved()) {
                    round.firecontrolcompat$broadcastRemoteState();
                }
            } catch (Throwable throwable) {
                FireControlCompat.LOGGER.info("{}math-guided: round {} skipped: {}",
                        PREFIX, flight.getUUID(), throwable.toString());
                // Any other failure discards the round, and the loop moves on to the next flight.
                flight.discard();
            }
        }
        // Reports the number of flights handled on this root, counting bombs and beam-riding
        // rounds.
        firecontrolcompat$reportWindow(level, flying);
    }

    // Looks up the bomb pack's glide procedure once; null when the pack is absent.
    private static Method firecontrolcompat$glideTrail() {
        // The flag is set before the lookup, so an absent class or a failed lookup leaves
        // GLIDE_TRAIL null and is never retried. The first public execute method with five
        // parameters and an Entity last is taken.
        if (!glideTrailLooked) {
            glideTrailLooked = true;
            try {
                for (Method candidate : Class.forName(
                        "net.mcreator.myfirstmod.procedures.Glide_bomb_trailProcedure").getMethods()) {
                    if ("execute".equals(candidate.getName())
                            && candidate.getParameterCount() == 5
                            && candidate.getParameterTypes()[4] == Entity.class) {
                        GLIDE_TRAIL = candidate;
                        break;
                    }
                }
            } catch (Throwable ignored) {
                GLIDE_TRAIL = null;
            }
        }
        return GLIDE_TRAIL;
    }

    private static void firecontrolcompat$bombTick(ServerLevel level, Entity bomb) {
        Method trail = firecontrolcompat$glideTrail();
        // Without the glide procedure, the bomb is neither retargeted nor given its glide step.
        if (trail == null) {
            return;
        }

        firecontrolcompat$bombTargetToWorld(level, bomb);
        try {
            // Invoked as a static method with the level, the bomb's current coordinates and the
            // bomb itself.
            trail.invoke(null, level, bomb.getX(), bomb.getY(), bomb.getZ(), bomb);
        } catch (Throwable throwable) {
            FireControlCompat.LOGGER.info("{}math-guided: bomb glide failed: {}", PREFIX, throwable.toString());
        }
    }

    private static void firecontrolcompat$bombTargetToWorld(ServerLevel level, Entity bomb) {
        try {
            CompoundTag data = bomb.getPersistentData();
            // Runs at most once per bomb: the marker is written before any other check, so a bomb
            // whose target is not converted is never examined again.
            if (data.getBoolean(BOMB_TARGET_WORLD_TAG)) {
                return;
            }

            data.putBoolean(BOMB_TARGET_WORLD_TAG, true);
            // Only when the pack's boolean flag under this key is set are target_x, target_y and
            // target_z treated as a coordinate to convert.
            if (!data.getBoolean("坐标模式")) {
                return;
            }
            Vec3 target = new Vec3(data.getDouble("target_x"), data.getDouble("target_y"), data.getDouble("target_z"));
            if (!SubLevelPositions.inPlotSpace(level, target)) {
                return;
            }
            Vec3 world = SubLevelPositions.worldPosition(level, target);
            // Same 0.001-block threshold as the missile conversion; smaller shifts leave the
            // stored target unchanged.
            if (world == null || world.distanceToSqr(target) < 1.0E-6) {
                return;
            }
            data.putDouble("target_x", world.x);
            data.putDouble("target_y", world.y);
            data.putDouble("target_z", world.z);
            FireControlCompat.LOGGER.info("{}math-guided: bomb target space=world stored={} world={}",
                    PREFIX, target, world);
        } catch (Throwable throwable) {
            FireControlCompat.LOGGER.info("{}math-guided: bomb target space skipped: {}",
                    PREFIX, throwable.toString());
        }
    }

    private static void firecontrolcompat$reportWindow(ServerLevel level, int flying) {
        // Roots with nothing flying neither raise the peak nor trigger a log.
        if (flying <= 0) {
            return;
        }
        long gameTime;
        try {
            gameTime = level.getGameTime();
        } catch (Throwable ignored) {
            return;
        }
        windowPeak = Math.max(windowPeak, flying);
        // A windowAt of 0 means nothing has been logged yet. With a 100-tick window, a log at tick
        // 5000 holds back further lines until tick 5100, and the next line reports the highest
        // count seen on any root in between.
        if (windowAt == 0L || gameTime - windowAt >= WINDOW_TICKS) {
            windowAt = gameTime;
            FireControlCompat.LOGGER.info("{}math-guided: flying={} root={} tick={}",
                    PREFIX, windowPeak, level.dimension().location(), gameTime);
            windowPeak = 0;
        }
    }
}
