/*
 * Emits custom vibration game events on the server for machines, gears, projectiles, splashes,
 * gunfire and decoys. Rate limiting uses either the game time modulo a period or a per-source
 * last-pulse map. Every emission goes through send, which converts the position to world space and
 * drops it if SilencerShield reports tiles nearby. Otherwise send fires the game event, records
 * sonar-relevant kinds in SonarLog and throttles a log line. Gunfire sonar entries are moved to
 * the centre of the nearest physics body unless the caller opts out, as decoys do. LAST_PULSE and
 * lastReportNanos are static and shared by all levels.
 */
package com.cytalix.firecontrolcompat;

import com.cytalix.firecontrolcompat.sonar.SonarKind;
import com.cytalix.firecontrolcompat.sonar.SonarLog;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SonicPulse {
    /**
     * Register must add this to the mod bus before any of the holders below can be resolved.
     */
    public static final DeferredRegister<GameEvent> GAME_EVENTS =
        DeferredRegister.create(Registries.GAME_EVENT, "firecontrolcompat");

    /**
     * The GameEvent argument is the notification radius in blocks, so gunfire reaches 48 blocks
     * while machines reach 16.
     */
    public static final DeferredHolder<GameEvent, GameEvent> MACHINE_RUN =
        GAME_EVENTS.register("machine_run", () -> new GameEvent(16));
    public static final DeferredHolder<GameEvent, GameEvent> RUNNING_GEAR =
        GAME_EVENTS.register("running_gear", () -> new GameEvent(16));
    public static final DeferredHolder<GameEvent, GameEvent> GUN_FIRE =
        GAME_EVENTS.register("gun_fire", () -> new GameEvent(48));
    public static final DeferredHolder<GameEvent, GameEvent> MISSILE_FLIGHT =
        GAME_EVENTS.register("missile_flight", () -> new GameEvent(24));
    public static final DeferredHolder<GameEvent, GameEvent> TORPEDO_RUN =
        GAME_EVENTS.register("torpedo_run", () -> new GameEvent(20));
    public static final DeferredHolder<GameEvent, GameEvent> WATER_IMPACT =
        GAME_EVENTS.register("water_impact", () -> new GameEvent(32));

    /**
     * Periods are in game ticks.
     */
    private static final int MACHINE_PERIOD = 10;
    private static final int GEAR_PERIOD = 10;
    private static final int FLIGHT_PERIOD = 6;
    private static final int WATER_PERIOD = 10;
    private static final int DECOY_PERIOD = 20;
    private static final double GUNFIRE_HULL_INFLATE = 4.0;
    /**
     * Maps a source key to the game time of its last emitted pulse. Keys are projectile UUIDs,
     * caller-supplied objects, or "gunfire:"-prefixed strings. Reaching 2048 entries clears the
     * whole map, which resets every cooldown.
     */
    private static final Map<Object, Long> LAST_PULSE = new HashMap<>();
    private static final int MAX_TRACKED_SOURCES = 2048;
    /**
     * Ten seconds of wall-clock time between vibration log lines.
     */
    private static final long REPORT_PERIOD_NANOS = 10_000_000_000L;
    private static long lastReportNanos = -1L;

    private SonicPulse() {
    }

    public static void register(IEventBus modBus) {
        GAME_EVENTS.register(modBus);
    }

    public static void machine(BlockEntity machine) {
        pulse(machine, MACHINE_RUN, MACHINE_PERIOD);
    }

    public static void gear(BlockEntity gear) {
        pulse(gear, RUNNING_GEAR, GEAR_PERIOD);
    }

    /**
     * A tick count of zero or less is treated as a fresh spawn and emits one uncooled gunfire
     * pulse at the spawn point. Later ticks emit torpedo pulses in water and missile pulses
     * elsewhere, both keyed by the projectile's UUID.
     */
    public static void projectile(Entity projectile) {
        if (projectile == null) {
            return;
        }
        Level level = projectile.level();
        if (level == null || level.isClientSide()) {
            return;
        }
        if (projectile.tickCount <= 0) {
            gunfire(level, projectile.position());
            return;
        }
        if (projectile.isInWater()) {
            torpedo(projectile);
        } else {
            missile(projectile);
        }
    }

    public static void missile(Entity projectile) {
        munition(projectile, MISSILE_FLIGHT, FLIGHT_PERIOD);
    }

    public static void torpedo(Entity projectile) {
        // Rechecks water, so a direct call for a projectile in air emits nothing.
        if (projectile == null || !projectile.isInWater()) {
            return;
        }
        munition(projectile, TORPEDO_RUN, WATER_PERIOD);
    }

    public static void splash(Level level, Vec3 at, Object source) {
        if (level == null || at == null || level.isClientSide()) {
            return;
        }
        pulseAt(level, at, source, WATER_IMPACT, WATER_PERIOD);
    }

    public static void gunfire(Level level, Vec3 at) {
        if (level == null || at == null || level.isClientSide()) {
            return;
        }
        // With no source there is no cooldown, and the sonar entry carries no source.
        send(level, at, GUN_FIRE, GameEvent.Context.of(Blocks.AIR.defaultBlockState()), null);
    }

    public static void gunfireOnce(Level level, Vec3 at, Object source) {
        if (level == null || at == null || level.isClientSide()) {
            return;
        }
        // A period of Integer.MAX_VALUE makes a given source pulse once, until LAST_PULSE is
        // cleared. The prefix keeps the key apart from the same object used for splash or decoy
        // cooldowns. A null source gets no limit.
        pulseAt(level, at, source == null ? null : "gunfire:" + source, GUN_FIRE, Integer.MAX_VALUE);
    }

    public static void decoy(Level level, Vec3 at, Object source) {
        if (level == null || at == null || level.isClientSide()) {
            return;
        }
        // Passing false keeps the decoy's sonar entry at its actual position instead of snapping
        // it to a nearby body.
        pulseAt(level, at, source, GUN_FIRE, DECOY_PERIOD, false);
    }

    private static void munition(Entity projectile, Holder<GameEvent> event, int periodTicks) {
        if (projectile == null || event == null) {
            return;
        }
        Level level = projectile.level();
        if (level == null || level.isClientSide()) {
            return;
        }
        pulseAt(level, projectile.position(), projectile.getUUID(), event, periodTicks);
    }

    private static void pulseAt(Level level, Vec3 at, Object source, Holder<GameEvent> event, int periodTicks) {
        pulseAt(level, at, source, event, periodTicks, true);
    }

    /**
     * A null source skips rate limiting. For example, with a period of 6 and a last pulse at tick
     * 100, a call at 105 returns and a call at 106 emits. The time is stored before send runs, so
     * a pulse muffled by SilencerShield still uses up the cooldown.
     */
    private static void pulseAt(Level level, Vec3 at, Object source, Holder<GameEvent> event, int periodTicks,
            boolean anchorGunfire) {
        if (event == null) {
            return;
        }
        long gameTime;
        try {
            gameTime = level.getGameTime();
        } catch (Throwable ignored) {
            return;
        }
        if (source != null) {
            Long previous = LAST_PULSE.get(source);
            if (previous != null && gameTime - previous < periodTicks) {
                return;
            }
            if (LAST_PULSE.size() >= MAX_TRACKED_SOURCES) {
                LAST_PULSE.clear();
            }
            LAST_PULSE.put(source, gameTime);
        }
        send(level, at, event, GameEvent.Context.of(Blocks.AIR.defaultBlockState()), source, anchorGunfire);
    }

    private static void pulse(BlockEntity source, Holder<GameEvent> event, int periodTicks) {
        if (source == null || event == null) {
            return;
        }
        Level level = source.getLevel();
        if (level == null || level.isClientSide()) {
            return;
        }
        // Uses no per-source state: every block entity with the same period fires on the same
        // ticks, such as 0, 10 and 20 for a period of 10.
        if (level.getGameTime() % periodTicks != 0L) {
            return;
        }
        send(level, Vec3.atCenterOf(source.getBlockPos()), event,
                GameEvent.Context.of(source.getBlockState()), null);
    }

    private static void send(Level level, Vec3 at, Holder<GameEvent> event, GameEvent.Context context,
            Object source) {
        send(level, at, event, context, source, true);
    }

    private static void send(Level level, Vec3 at, Holder<GameEvent> event, GameEvent.Context context,
            Object source, boolean anchorGunfire) {
        try {
            // The game event, the muffling check and the sonar record all use the world-space
            // position, not sub-level coordinates.
            Vec3 worldSpace = SubLevelPositions.worldPosition(level, at);
            if (SilencerShield.muffled(level, worldSpace)) {
                return;
            }
            level.gameEvent(event, worldSpace, context);
            SonarKind kind = sonarKind(event);
            if (kind != null) {
                SonarLog.record(level,
                        kind == SonarKind.GUNFIRE && anchorGunfire ? gunfireAnchor(level, worldSpace) : worldSpace,
                        kind, source);
            }
            report(level, worldSpace, event);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks for physics bodies whose hull, inflated by 4 blocks, contains the point, and picks the
     * one whose bounding-box centre is nearest by squared distance. The LinkedHashSet removes
     * duplicate ids while keeping their order, so the first body wins a tie. With no match or on
     * failure, the original point is returned.
     */
    private static Vec3 gunfireAnchor(Level level, Vec3 worldSpace) {
        if (level == null || worldSpace == null) {
            return worldSpace;
        }
        try {
            Set<UUID> bodyIds = new LinkedHashSet<>(
                    PhysicsGroups.bodiesContaining(level, worldSpace, GUNFIRE_HULL_INFLATE));
            Vec3 best = null;
            double bestDistance = Double.MAX_VALUE;
            for (UUID bodyId : bodyIds) {
                SubLevel body = PhysicsGroups.resolve(level, bodyId);
                if (body == null) {
                    continue;
                }
                Vec3 centre = body.boundingBox().toMojang().getCenter();
                double distance = centre.distanceToSqr(worldSpace);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = centre;
                }
            }
            return best == null ? worldSpace : best;
        } catch (Throwable ignored) {
            return worldSpace;
        }
    }

    /**
     * Water impacts are logged as BODY, machines and gears share MACHINE, and any other event gets
     * no sonar entry.
     */
    private static SonarKind sonarKind(Holder<GameEvent> event) {
        if (event == null) {
            return null;
        }
        try {
            GameEvent value = event.value();
            if (value == GUN_FIRE.get()) {
                return SonarKind.GUNFIRE;
            }
            if (value == MISSILE_FLIGHT.get()) {
                return SonarKind.MISSILE;
            }
            if (value == TORPEDO_RUN.get()) {
                return SonarKind.TORPEDO;
            }
            if (value == WATER_IMPACT.get()) {
                return SonarKind.BODY;
            }
            if (value == MACHINE_RUN.get() || value == RUNNING_GEAR.get()) {
                return SonarKind.MACHINE;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Logs at most one line per ten seconds across all events and levels; the first call always
     * logs because the stamp starts at -1. Casting to int truncates the coordinates toward zero,
     * so -3.7 is logged as -3.
     */
    private static void report(Level level, Vec3 vibration, Holder<GameEvent> event) {
        long now = System.nanoTime();
        if (lastReportNanos >= 0L && now - lastReportNanos < REPORT_PERIOD_NANOS) {
            return;
        }
        lastReportNanos = now;
        try {
            FireControlCompat.LOGGER.info("[firecontrolcompat] vibration {} at {} {} {} in {}",
                    event.unwrapKey().map(key -> key.location().toString()).orElse("?"),
                    (int) vibration.x,
                    (int) vibration.y,
                    (int) vibration.z,
                    level.dimension().location());
        } catch (Throwable ignored) {
        }
    }
}
