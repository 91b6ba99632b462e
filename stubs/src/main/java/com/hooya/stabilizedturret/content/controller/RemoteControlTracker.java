// Stand-in for the fire-control mod's RemoteControlTracker: who is driving a controller through a remote of each
// kind, kept in memory.
package com.hooya.stabilizedturret.content.controller;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class RemoteControlTracker {
    private static final Map<StabilizerControllerBlockEntity, Map<RemoteControllerCompat.Type, ServerPlayer>> ACTIVE =
        new WeakHashMap<>();

    private RemoteControlTracker() {
    }

    public static ServerPlayer findActivePlayer(StabilizerControllerBlockEntity controller,
                                                RemoteControllerCompat.Type type) {
        ServerPlayer player = ACTIVE.getOrDefault(controller, Map.of()).get(type);
        return player == null || player.isRemoved() ? null : player;
    }

    /** The controller the player drives through a remote, or null. */
    public static StabilizerControllerBlockEntity findInputController(ServerPlayer player) {
        for (Map.Entry<StabilizerControllerBlockEntity, Map<RemoteControllerCompat.Type, ServerPlayer>> e : ACTIVE.entrySet()) {
            if (!e.getKey().isRemoved() && e.getValue().containsValue(player)) return e.getKey();
        }
        return null;
    }

    public static void setActivePlayer(StabilizerControllerBlockEntity controller, RemoteControllerCompat.Type type,
                                       ServerPlayer player) {
        ACTIVE.computeIfAbsent(controller, c -> new HashMap<>()).put(type, player);
    }
}
