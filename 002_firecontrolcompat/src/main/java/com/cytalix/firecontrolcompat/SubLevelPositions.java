/*
 * Finds where a block position really lives when it may sit inside a Sable sub-level, trying three
 * levels in turn: the given level, the plot level of the sub-level containing the position, and
 * the root container level. Each lookup returns the first non-empty result. worldPosition maps a
 * point from plot space into world coordinates. Every Sable call is wrapped so that a failure
 * falls back to the plain level or the input value instead of throwing.
 */
package com.cytalix.firecontrolcompat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SubLevelPositions {
    private SubLevelPositions() {
    }

        /**
         * Tries the given level, then the plot level, then the root, and returns null when none of
         * them holds a block entity at the position.
         */
        public static BlockEntity blockEntity(Level level, BlockPos pos) {
                if (level == null || pos == null) return null;
        BlockEntity direct = blockEntityIn(level, pos);
                if (direct != null) return direct;

        Level plot = plotLevel(level, pos);
                if (plot != null) {
                        BlockEntity entity = blockEntityIn(plot, pos);
                        if (entity != null) return entity;
                }
        Level root = rootLevel(level);
                // The root is queried only when it differs from both levels already tried, so the
                // same level is never searched twice.
                return root != null && root != level && root != plot ? blockEntityIn(root, pos) : null;
    }

        /**
         * Air counts as empty here, so the search moves on until it finds a solid state.
         */
        public static BlockState blockState(Level level, BlockPos pos) {
                if (level == null || pos == null) return null;
                BlockState state = level.getBlockState(pos);
                if (state != null && !state.isAir()) return state;

        Level plot = plotLevel(level, pos);
                if (plot != null) {
                        state = plot.getBlockState(pos);
                        if (state != null && !state.isAir()) return state;
                }
        Level root = rootLevel(level);
                // When the root repeats a level already tried, this returns the last state read,
                // which may be air: the plot's state if a plot was found, otherwise the given
                // level's.
                return root != null && root != level && root != plot ? root.getBlockState(pos) : state;
    }

        /**
         * Picks the level that actually holds something at the position, meaning a block entity or
         * a non-air state. With nothing found, it returns the plot if one exists, otherwise the
         * given level; null input returns the level unchanged.
         */
        public static Level level(Level level, BlockPos pos) {
                if (level == null || pos == null) return level;
                if (blockEntityIn(level, pos) != null || !level.getBlockState(pos).isAir()) return level;
        Level plot = plotLevel(level, pos);
                if (plot != null && (blockEntityIn(plot, pos) != null || !plot.getBlockState(pos).isAir())) return plot;
        Level root = rootLevel(level);
                if (root != null && root != level && !root.getBlockState(pos).isAir()) return root;
                return plot != null ? plot : level;
    }

        /**
         * A null or non-finite projection, or any exception, leaves the input point unchanged.
         */
        public static Vec3 worldPosition(Level level, Vec3 pos) {
                if (level == null || pos == null) return pos;
                try {
            Vec3 projected = Sable.HELPER.projectOutOfSubLevel(level, pos);
                        return projected != null && finite(projected) ? projected : pos;
                } catch (Throwable ignored) {
                        return pos;
                }
    }

        public static Vec3 worldCenter(Level level, BlockPos pos) {
                // The level is resolved first so that the projection runs in the level that really
                // contains the block.
                return worldPosition(level(level, pos), Vec3.atCenterOf(pos));
    }

        public static boolean inPlotSpace(Level level, Vec3 pos) {
                if (level == null || pos == null) return false;
                // The squared threshold of 1e-6 means a point counts as plot space only if
                // projection moves it more than 0.001 blocks; an unchanged point gives distance 0
                // and false.
                return worldPosition(level, pos).distanceToSqr(pos) > 1.0E-6D;
    }

    private static BlockEntity blockEntityIn(Level level, BlockPos pos) {
        try {
                        return level == null ? null : level.getBlockEntity(pos);
                } catch (Throwable ignored) {
                        return null;
                }
    }

    /**
     * If the given level has no live sub-level at the position, the lookup is retried against the
     * root; a removed sub-level is treated as missing.
     */
    private static Level plotLevel(Level level, BlockPos pos) {
        try {
            SubLevel sub = Sable.HELPER.getContaining(level, pos);
                        if (sub == null || sub.isRemoved()) {
                Level root = rootLevel(level);
                                if (root != null && root != level) sub = Sable.HELPER.getContaining(root, pos);
                        }
                        if (sub == null || sub.isRemoved()) return null;
            return sub.getLevel();
                } catch (Throwable ignored) {
                        return null;
                }
    }

    private static Level rootLevel(Level level) {
        try {
            Level root = SubLevelContainer.getContainer(level).getLevel();
                        // Falling back to the given level means callers test root != level to know
                        // whether a separate root exists.
                        return root != null ? root : level;
                } catch (Throwable ignored) {
                        return level;
                }
    }

    private static boolean finite(Vec3 pos) {
                return Double.isFinite(pos.x) && Double.isFinite(pos.y) && Double.isFinite(pos.z);
    }
}
