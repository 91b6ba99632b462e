// Stand-in for the fire-control mod's ControllerTracker: the fire-control computers loaded in any level.
package com.hooya.stabilizedturret.content.controller;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class ControllerTracker {
    private static Set<StabilizerControllerBlockEntity> LOADED = new CopyOnWriteArraySet<>();
    private static final Map<UUID, StabilizerControllerBlockEntity> FIRED_BY = new ConcurrentHashMap<>();

    private ControllerTracker() {
    }

    public static Collection<StabilizerControllerBlockEntity> loadedControllers() {
        return List.copyOf(LOADED);
    }

    /** The loaded controller at pos, in the player's dimension and, when given, on that sub-level. */
    public static StabilizerControllerBlockEntity findLoadedForSettings(Player player, BlockPos pos, UUID subLevelId) {
        return findLoadedAt(player, pos, subLevelId, subLevelId != null);
    }

    /** The loaded controller in the level that counts the vehicle as its seat, or null. */
    public static StabilizerControllerBlockEntity findForVehicle(net.minecraft.world.level.Level level, Entity vehicle) {
        if (level == null || vehicle == null) {
            return null;
        }
        for (StabilizerControllerBlockEntity controller : LOADED) {
            if (!controller.isRemoved() && controller.getLevel() == level && controller.isSeat(vehicle)) {
                return controller;
            }
        }
        return null;
    }

    /** The loaded controller at pos in the level, or null. */
    public static StabilizerControllerBlockEntity findLoaded(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        for (StabilizerControllerBlockEntity controller : LOADED) {
            if (!controller.isRemoved() && controller.getLevel() == level && controller.getBlockPos().equals(pos)) {
                return controller;
            }
        }
        return null;
    }

    /** The id of the sub-level that carries the controller, or null on the ground. */
    public static UUID controllerSubLevelId(StabilizerControllerBlockEntity controller) {
        if (controller == null || controller.getLevel() == null) {
            return null;
        }
        SubLevel subLevel = Sable.HELPER.getContaining(controller.getLevel(), controller.getBlockPos());
        return subLevel == null ? null : subLevel.getUniqueId();
    }

    /** The controller that fired the missile, as the fire-control mod noted at launch; null when none did. */
    public static StabilizerControllerBlockEntity findForMianbaoMissile(Entity missile) {
        StabilizerControllerBlockEntity controller = missile == null ? null : FIRED_BY.get(missile.getUUID());
        return controller == null || controller.isRemoved() ? null : controller;
    }

    /**
     * The loaded controller at pos in the missile's dimension; when the sub-level is known, only one carried by that
     * sub-level (null: on the ground).
     */
    public static StabilizerControllerBlockEntity findLoadedForMissile(Entity missile, BlockPos pos, UUID subLevelId,
                                                                       boolean subLevelKnown) {
        if (missile == null || pos == null || missile.level() == null) {
            return null;
        }
        return findLoadedAt(missile, pos, subLevelId, subLevelKnown);
    }

    /**
     * The loaded controller at pos in the entity's dimension; when the sub-level is known, only one carried by that
     * sub-level (null: on the ground).
     */
    private static StabilizerControllerBlockEntity findLoadedAt(Entity entity, BlockPos pos, UUID subLevelId,
                                                                boolean subLevelKnown) {
        for (StabilizerControllerBlockEntity controller : LOADED) {
            if (controller.isRemoved() || controller.getLevel() == null || !controller.getBlockPos().equals(pos)
                || controller.getLevel().dimension() != entity.level().dimension()) {
                continue;
            }
            if (!subLevelKnown || java.util.Objects.equals(subLevelId, controllerSubLevelId(controller))) {
                return controller;
            }
        }
        return null;
    }

    /** The controller that fired a Mianbao air-defence missile: the one that noted it at launch. */
    public static StabilizerControllerBlockEntity findForMianbaoAaMissile(Entity missile) {
        return findForMianbaoMissile(missile);
    }

    /** The fire-control mod notes which controller fired a missile. */
    public static void noteMianbaoMissile(Entity missile, StabilizerControllerBlockEntity controller) {
        FIRED_BY.put(missile.getUUID(), controller);
    }

    static void track(StabilizerControllerBlockEntity controller) {
        LOADED.add(controller);
    }

    static void untrack(StabilizerControllerBlockEntity controller) {
        LOADED.remove(controller);
    }
}
