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

    /** A missile fired by the controller answers on the channels of the controller's enabled transponders. */
    public static void markController(Entity missile,
                                      com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity controller) {
        if (missile == null || controller == null || controller.getLevel() == null) return;
        java.util.Set<String> channels = new java.util.LinkedHashSet<>();
        for (com.hooya.stabilizedturret.content.controller.BindingRef ref : controller.getIffTransponderBindings()) {
            if (ref.resolve(controller.getLevel()) instanceof IffTransponderBlockEntity transponder && transponder.isEnabled()
                && transponder.getChannel() != null) {
                channels.add(transponder.getChannel());
            }
        }
        mark(missile, channels);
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
