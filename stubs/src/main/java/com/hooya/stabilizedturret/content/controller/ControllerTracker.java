// Stand-in for the fire-control mod's ControllerTracker: the fire-control computers loaded in any level.
package com.hooya.stabilizedturret.content.controller;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ControllerTracker {
    private static final Set<StabilizerControllerBlockEntity> LOADED = new CopyOnWriteArraySet<>();

    private ControllerTracker() {
    }

    public static Collection<StabilizerControllerBlockEntity> loadedControllers() {
        return List.copyOf(LOADED);
    }

    static void track(StabilizerControllerBlockEntity controller) {
        LOADED.add(controller);
    }

    static void untrack(StabilizerControllerBlockEntity controller) {
        LOADED.remove(controller);
    }
}
