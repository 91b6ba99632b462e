// Stand-in for the fire-control mod's FireControlMissileOwnership: the channels of the controller that fired each
// missile, and whether a missile is a friend of given channels.
package com.hooya.stabilizedturret.content.iff;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class FireControlMissileOwnership {
    private static final Map<Entity, Set<String>> OWNER_CHANNELS = new WeakHashMap<>();

    private FireControlMissileOwnership() {
    }

    /** The fire-control mod's side: a missile it fired answers on these channels. */
    public static void mark(Entity missile, Set<String> channels) {
        OWNER_CHANNELS.put(missile, Set.copyOf(channels));
    }

    public static boolean isFriendly(Level level, Set<String> channels, Entity missile) {
        Set<String> owner = OWNER_CHANNELS.get(missile);
        if (owner == null || channels == null) return false;
        for (String c : channels) {
            if (owner.contains(c)) return true;
        }
        return false;
    }
}
