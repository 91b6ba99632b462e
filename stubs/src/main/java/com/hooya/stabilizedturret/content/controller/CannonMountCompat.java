// Stand-in for the fire-control mod's CannonMountCompat: whether a bound cannon mount carries an assembled cannon, and
// whether it fires on its own. The stand-in world holds no contraptions: a mount counts as assembled once its muzzle is
// known (CannonBallisticsCompat).
package com.hooya.stabilizedturret.content.controller;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CannonMountCompat {
    private static final Set<BlockPos> FIRING = ConcurrentHashMap.newKeySet();

    private CannonMountCompat() {
    }

    public static boolean hasAssembledCannon(Level level, BindingRef binding) {
        return CannonBallisticsCompat.getMuzzlePosition(level, binding) != null;
    }

    /** Sets the mount's cannon firing on its own, or stops it. */
    public static void setAutomaticFire(Level level, BindingRef binding, boolean firing) {
        if (firing) FIRING.add(binding.pos().immutable());
        else FIRING.remove(binding.pos());
    }

    public static boolean isAutomaticFire(Level level, BindingRef binding) {
        return FIRING.contains(binding.pos());
    }

    /** The cannon contraption on the mount; the stand-in world has none. */
    public static Entity getMountedCannonEntity(Level level, BindingRef binding) {
        return null;
    }

    /** The assembled cannon's barrel direction; the stand-in knows only its muzzle, so none. */
    public static Vec3 getAssembledCannonDirection(Level level, BindingRef binding) {
        return null;
    }
}
