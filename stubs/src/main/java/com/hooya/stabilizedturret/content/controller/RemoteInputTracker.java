// Stand-in for the fire-control mod's RemoteInputTracker: the keys held on each controller's remotes, kept in memory.
package com.hooya.stabilizedturret.content.controller;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class RemoteInputTracker {
    private static final Map<StabilizerControllerBlockEntity, Set<String>> HELD = new WeakHashMap<>();

    private RemoteInputTracker() {
    }

    public static boolean isPressed(StabilizerControllerBlockEntity controller, RemoteControllerCompat.Type type,
                                    String key) {
        return HELD.getOrDefault(controller, Set.of()).contains(type + ":" + key);
    }

    public static void setPressed(StabilizerControllerBlockEntity controller, RemoteControllerCompat.Type type,
                                  String key, boolean pressed) {
        Set<String> held = HELD.computeIfAbsent(controller, c -> Collections.synchronizedSet(new java.util.HashSet<>()));
        if (pressed) held.add(type + ":" + key);
        else held.remove(type + ":" + key);
    }
}
