// Stand-in for the fire-control mod's MianbaoMissileCompat: knows the missile launcher blocks and reads and writes a
// missile's velocity in world space (out of the sub-level that carries it).
package com.hooya.stabilizedturret.content.controller;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class MianbaoMissileCompat {
    private static final Set<Block> LAUNCHERS = ConcurrentHashMap.newKeySet();

    private MianbaoMissileCompat() {
    }

    public static boolean isLauncher(BlockState state) {
        return state != null && LAUNCHERS.contains(state.getBlock());
    }

    /** The fire-control mod learns a missile launcher block. */
    public static void addLauncher(Block block) {
        LAUNCHERS.add(block);
    }

    /** The fire-control mod's note that a missile's own guidance ran this tick; nothing here reads it. */
    public static void noteNativeMissileTick(Entity missile) {
    }

    public static Vec3 getWorldPosition(Entity missile) {
        return Sable.HELPER.projectOutOfSubLevel(missile.level(), missile.position());
    }

    /** The server level at the root of the missile's level: its own here, as no level is nested. */
    public static net.minecraft.server.level.ServerLevel getRootServerLevel(Entity missile) {
        return missile != null && missile.level() instanceof net.minecraft.server.level.ServerLevel server ? server : null;
    }

    public static Vec3 getWorldVelocity(Entity missile) {
        SubLevel subLevel = Sable.HELPER.getContaining(missile);
        Vec3 motion = missile.getDeltaMovement();
        return subLevel == null ? motion : subLevel.logicalPose().transformNormal(motion);
    }

    public static void setWorldVelocity(Entity missile, Vec3 velocity) {
        SubLevel subLevel = Sable.HELPER.getContaining(missile);
        missile.setDeltaMovement(subLevel == null ? velocity : subLevel.logicalPose().transformNormalInverse(velocity));
    }
}
