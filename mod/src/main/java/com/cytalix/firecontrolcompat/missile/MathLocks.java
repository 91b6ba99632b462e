package com.cytalix.firecontrolcompat.missile;

import com.hooya.stabilizedturret.content.controller.MathematicalMissileManager;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.cytalix.firecontrolcompat.FireControlCompat;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared helpers for selecting and locking MATHEMATICAL missiles. Rounds are read from the
 * math table through MathMissileMirror and resolved back to their live ENTITY by UUID, so the
 * set used to render a box and the set a lock resolves by id come from the same place.
 */
public final class MathLocks {

    /**
     * Static helpers only; never instantiated.
     */
    private MathLocks() { }

    /** True only when the entity is a live MATHEMATICAL round. */
    public static boolean isMathMissile(Entity entity) {
        if (entity == null) {
            return false;
        }
        // Any failure from the math manager counts as "not a math round", so callers never see an
        // exception.
        try {
            return MathematicalMissileManager.contains(entity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The ROOT server level owning the given level (not an on-ship sub-level), falling back
     *  to the level itself when it is a server level; null otherwise. */
    public static ServerLevel rootOf(Level level) {
        if (level == null) {
            return null;
        }
        try {
            // Rounds on a ship sub-level are looked up at the root level that contains it; any
            // failure here falls through to the level itself.
            final var container = SubLevelContainer.getContainer(level);
            final Object root = container.getLevel();
            if (root instanceof ServerLevel serverLevel) {
                return serverLevel;
            }
        } catch (Throwable ignored) {
        }
        return level instanceof ServerLevel serverLevel ? serverLevel : null;
    }

    /** The live ENTITY behind a MATHEMATICAL round's uuid, resolved from the math table at the
     *  root level; null if not found, removed or dead. */
    public static Entity resolve(Level level, UUID id) {
        if (level == null || id == null) {
            return null;
        }
        try {
            final ServerLevel serverLevel = rootOf(level);
            if (serverLevel == null) {
                return null;
            }
            final Entity entity = MathematicalMissileManager.find(serverLevel, id);
            // A removed or dead entity is treated the same as one not found.
            return entity == null || entity.isRemoved() || !entity.isAlive() ? null : entity;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Mathematical rounds at the root level, as a copy of the mirror's list. */
    public static List<Entity> rounds(Level level) {
        if (level == null) {
            return List.of();
        }
        try {
            final ServerLevel serverLevel = rootOf(level);
            if (serverLevel == null) {
                return List.of();
            }
            final List<Entity> rounds = MathMissileMirror.missiles(serverLevel);
            // Returns a copy so callers can change it without touching the mirror's list. The
            // empty result is the immutable List.of(), so callers must not add to it.
            return rounds.isEmpty() ? List.of() : new ArrayList<>(rounds);
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /** Cheap global gate: are any math rounds live at all. */
    public static boolean anyActive() {
        try {
            // Not per level: any live round anywhere opens the gate.
            return MathematicalMissileManager.activeCount() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** World position of a math round (sub-level aware), falling back to the entity's own
     *  position. */
    public static Vec3 position(Entity entity) {
        if (entity == null) {
            return null;
        }
        try {
            final Vec3 world = MianbaoMissileCompat.getWorldPosition(entity);
            if (world != null) {
                return world;
            }
        } catch (Throwable ignored) {
        }
        return entity.position();
    }

    /** The entity's own bounding box inflated by a small margin, or a small box around its
     *  world position when the bounding box cannot be read. Null when no position is known. */
    public static AABB bounds(Entity entity) {
        if (entity == null) {
            return null;
        }
        try {
            final AABB own = entity.getBoundingBox();
            // A NaN size fails this test and falls through to the box around the position.
            if (own != null && own.getSize() >= 0.0) {
                // 0.6 is added on every side, so a 0.5-wide box becomes 1.7 wide.
                return own.inflate(0.6);
            }
        } catch (Throwable ignored) {
        }
        final Vec3 world = position(entity);
        // A point box inflated by 0.9 gives a 1.8-block cube centred on the round.
        return world == null ? null : new AABB(world, world).inflate(0.9);
    }

    /** The round's entity type name for logs. */
    public static String nameOf(Entity entity) {
        if (entity == null) {
            return "?";
        }
        try {
            final ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            return key == null ? String.valueOf(entity.getType()) : key.toString();
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /** Logs a selectable math round, rate-limited to once per REPORT_GAP_TICKS per id. */
    private static final long REPORT_GAP_TICKS = 20L;
    /**
     * Maps each id to the game tick it was last logged.
     */
    private static final Map<UUID, Long> REPORTED = new HashMap<>();
    private static final int REPORTED_MAX = 256;
    public static void reportSelectable(Entity entity, String source) {
        if (entity == null) {
            return;
        }
        // If game time cannot be read, now stays 0, so a repeat of a logged id is skipped because
        // 0 - 0 is below the gap.
        long now = 0L;
        try {
            final var level = entity.level();
            now = level == null ? 0L : level.getGameTime();
        } catch (Throwable ignored) {
        }
        UUID id;
        try {
            id = entity.getUUID();
        } catch (Throwable ignored) {
            return;
        }
        if (id == null) {
            return;
        }
        final Long last = REPORTED.get(id);
        // For example, an id logged at tick 100 is skipped through tick 119 and logged again at
        // 120.
        if (last != null && now - last < REPORT_GAP_TICKS) {
            return;
        }
        // Size cap: the whole map is cleared once it passes 256 ids, so a recently logged id may
        // log again early.
        if (REPORTED.size() > REPORTED_MAX) {
            REPORTED.clear();
        }
        REPORTED.put(id, now);
        final Vec3 position = position(entity);
        FireControlCompat.LOGGER.info(
                "math lock: type={} uuid={} source={} selectable=true pos={}",
                nameOf(entity),
                id,
                source,
                position == null ? "-" : String.format(Locale.ROOT, "%.2f,%.2f,%.2f",
                        position.x,
                        position.y,
                        position.z));
    }

    /** The ids of a selectable list, in list order. */
    public static Set<UUID> idsOf(List<Entity> selectables) {
        // Keeps first-seen order and drops duplicate ids. A null list throws; null entries and
        // unreadable ids are skipped.
        final Set<UUID> ids = new LinkedHashSet<>();
        for (Entity entity : selectables) {
            try {
                if (entity != null) {
                    ids.add(entity.getUUID());
                }
            } catch (Throwable ignored) {
            }
        }
        return ids;
    }
}
