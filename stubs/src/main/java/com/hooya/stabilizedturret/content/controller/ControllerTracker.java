// Stand-in for the fire-control mod's ControllerTracker: the fire-control computers loaded in any level.
package com.hooya.stabilizedturret.content.controller;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public final class ControllerTracker {
    private static final Set<StabilizerControllerBlockEntity> LOADED = new CopyOnWriteArraySet<>();

    private ControllerTracker() {
    }

    public static Collection<StabilizerControllerBlockEntity> loadedControllers() {
        return List.copyOf(LOADED);
    }

    /** The loaded controller at pos, in the player's dimension and, when given, on that sub-level. */
    public static StabilizerControllerBlockEntity findLoadedForSettings(Player player, BlockPos pos, UUID subLevelId) {
        for (StabilizerControllerBlockEntity controller : LOADED) {
            if (controller.isRemoved() || controller.getLevel() == null || !controller.getBlockPos().equals(pos)
                || controller.getLevel().dimension() != player.level().dimension()) {
                continue;
            }
            if (subLevelId == null || subLevelId.equals(controllerSubLevelId(controller))) {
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

    static void track(StabilizerControllerBlockEntity controller) {
        LOADED.add(controller);
    }

    static void untrack(StabilizerControllerBlockEntity controller) {
        LOADED.remove(controller);
    }
}
