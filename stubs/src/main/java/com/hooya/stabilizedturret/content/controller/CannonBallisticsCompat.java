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

    /** The shot of the cannon on the mount: where it leaves the muzzle; null without a cannon. */
    public static ShotProfile analyze(Level level, BindingRef binding) {
        Vec3 muzzle = getMuzzlePosition(level, binding);
        return muzzle == null ? null : new ShotProfile(muzzle);
    }

    /** Where to point the barrel to hit the target; the stand-in shot flies straight and at once, so at the target. */
    public static MovingTargetSolution solveMovingTarget(ShotProfile profile, Vec3 target, Vec3 targetVelocity) {
        return profile == null || target == null ? null : new MovingTargetSolution(target.subtract(profile.muzzle()));
    }

    public record ShotProfile(Vec3 muzzle) {
    }

    public record MovingTargetSolution(Vec3 launchDirection) {
    }
}
