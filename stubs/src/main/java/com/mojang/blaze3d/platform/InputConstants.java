// Stand-in for Minecraft's InputConstants: asks whether a physical key is held; the stand-in keeps the held keys.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    private InputConstants() {
    }

    public enum Type { KEYSYM }

    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    /** The keyboard: a GLFW key goes down or up. */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }
}
