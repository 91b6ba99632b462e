// Stand-in for the fire-control mod's CannonBallisticsCompat: where the cannon on a bound mount has its muzzle. The
// other mod reads it off the assembled cannon; here it is set per mount position.
package com.hooya.stabilizedturret.content.controller;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CannonBallisticsCompat {
    private static final Map<BlockPos, Vec3> MUZZLES = new HashMap<>();

    private CannonBallisticsCompat() {
    }

    /** Puts an assembled cannon with its muzzle at muzzle on the mount at pos, or takes it away when muzzle is null. */
    public static void setMuzzle(BlockPos pos, Vec3 muzzle) {
        if (muzzle == null) MUZZLES.remove(pos.immutable());
        else MUZZLES.put(pos.immutable(), muzzle);
    }

    public static Vec3 getMuzzlePosition(Level level, BindingRef binding) {
        return level == null || binding == null ? null : MUZZLES.get(binding.pos());
    }
}
