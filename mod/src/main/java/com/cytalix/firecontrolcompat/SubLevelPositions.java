/*
 * Resolves block lookups and positions across three levels: the given level, the "plot" level of
 * the live Sable sub-level containing a position, and the root level taken from the sub-level
 * container. The block-entity, block-state and level lookups try these in that order and return
 * the first that holds something at the position. The position helpers convert between world and
 * plot-local coordinates through a sub-level's logical pose, returning their input unchanged on
 * null, non-finite results or any thrown error. BlockSpace wraps a level with an optional
 * sub-level so callers can convert positions in both directions, and clipIn raycasts a level with
 * Sable projection turned off.
 */
package com.cytalix.firecontrolcompat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class SubLevelPositions {

    static {
        StartupProbe.staticBegin("SubLevelPositions");
        StartupProbe.staticEnd("SubLevelPositions");
    }

    private SubLevelPositions() {
    }
    /**
     * Tries the given level, then the plot level, then the root level, returning the first block
     * entity found, or null when none has one.
     */
    public static BlockEntity blockEntity(final Level level, final BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        final BlockEntity direct = blockEntityIn(level, pos);
        if (direct != null) {
            return direct;
        }
        final Level plot = plotLevel(level, pos);
        if (plot != null) {
            final BlockEntity plotEntity = blockEntityIn(plot, pos);
            if (plotEntity != null) {
                return plotEntity;
            }
        }
        final Level root = rootLevel(level);
        // A root equal to the given level or to the plot level was already checked, so direct is
        // returned here, and it is null at this point.
        return root == null || root == level || root == plot ? direct : blockEntityIn(root, pos);
    }

    /**
     * Air counts as not found, so the first non-air state wins; if the root is skipped, the result
     * is the last air (or null) state seen, e.g. air in the plot level is preferred over air in
     * the given level.
     */
    public static BlockState blockState(final Level level, final BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        final BlockState direct = level.getBlockState(pos);
        if (direct != null && !direct.isAir()) {
            return direct;
        }
        // Last state looked at, returned when the root level is not consulted
        BlockState fallback = direct;
        final Level plot = plotLevel(level, pos);
        if (plot != null) {
            final BlockState plotState = plot.getBlockState(pos);
            if (plotState != null && !plotState.isAir()) {
                return plotState;
            }
            fallback = plotState;
        }
        final Level root = rootLevel(level);
        return root == null || root == level || root == plot ? fallback : root.getBlockState(pos);
    }

    /**
     * Picks the level that holds a block entity or a non-air state at pos; the root level is
     * checked for a non-air state only, not for a block entity.
     */
    public static Level level(final Level level, final BlockPos pos) {
        if (level == null || pos == null) {
            return level;
        }
        final BlockEntity direct = blockEntityIn(level, pos);
        if (direct != null || !level.getBlockState(pos).isAir()) {
            return level;
        }
        final Level plot = plotLevel(level, pos);
        if (plot != null) {
            final BlockEntity plotEntity = blockEntityIn(plot, pos);
            if (plotEntity != null || !plot.getBlockState(pos).isAir()) {
                return plot;
            }
        }
        final Level root = rootLevel(level);
        if (root != null && root != level) {
            final BlockState rootState = root.getBlockState(pos);
            if (!rootState.isAir()) {
                return root;
            }
        }
        // When every level is empty at pos, a plot level is still preferred over the given level,
        // so worldCenter projects from the sub-level's frame.
        return plot != null ? plot : level;
    }

    /**
     * Maps a possibly plot-local position to world space via Sable; inPlotSpace depends on the
     * input coming back unchanged whenever no projection applies.
     */
    public static Vec3 worldPosition(final Level level, final Vec3 input) {
        if (level == null || input == null) {
            return input;
        }
        try {
            final Vec3 projected = Sable.HELPER.projectOutOfSubLevel(level, input);
            return projected != null && finite(projected) ? projected : input;
        } catch (final Throwable ignored) {
            return input;
        }
    }

    /**
     * Takes the centre of pos in whichever level level(...) chooses, then projects it to world
     * space.
     */
    public static Vec3 worldCenter(final Level level, final BlockPos pos) {
        return worldPosition(level(level, pos), Vec3.atCenterOf(pos));
    }

    /**
     * Inverse of worldPosition: the sub-level is found from source, not from world, and world is
     * then expressed in that sub-level's local frame.
     */
    public static Vec3 plotPosition(final Level level, final Vec3 world, final Vec3 source) {
        if (level == null || world == null || source == null) {
            return world;
        }
        try {
            SubLevel subLevel = Sable.HELPER.getContaining(level, BlockPos.containing(source));
            if (subLevel == null || subLevel.isRemoved()) {
                final Level root = rootLevel(level);
                if (root != null && root != level) {
                    subLevel = Sable.HELPER.getContaining(root, BlockPos.containing(source));
                }
            }
            if (subLevel == null || subLevel.isRemoved()) {
                return world;
            }
            // transformPositionInverse writes into this vector, so a fresh copy keeps the caller's
            // Vec3 untouched.
            final Vector3d local = new Vector3d(world.x, world.y, world.z);
            subLevel.logicalPose().transformPositionInverse(local);
            if (!Double.isFinite(local.x) || !Double.isFinite(local.y) || !Double.isFinite(local.z)) {
                return world;
            }
            return new Vec3(local.x, local.y, local.z);
        } catch (final Throwable ignored) {
            return world;
        }
    }

    /**
     * A level plus an optional sub-level; with no sub-level (root spaces) toLocal and toWorld pass
     * positions through unchanged.
     */
    public static final class BlockSpace {
        public final Level level;
        public final String name;
        private final SubLevel subLevel;

        private BlockSpace(final Level level, final String name, final SubLevel subLevel) {
            this.level = level;
            this.name = name;
            this.subLevel = subLevel;
        }

        public boolean isPlot() {
            return this.subLevel != null;
        }

        /**
         * Builds name plus dimension, e.g. "root:minecraft:overworld", using "-" when the level is
         * null or the dimension lookup throws.
         */
        public String id() {
            String dim = "-";
            try {
                dim = this.level == null ? "-" : this.level.dimension().location().toString();
            } catch (final Throwable ignored) {
            }
            return this.name + ":" + dim;
        }

        public Vec3 toLocal(final Vec3 world) {
            if (world == null || this.subLevel == null) {
                return world;
            }
            try {
                final Vec3 local = this.subLevel.logicalPose().transformPositionInverse(world);
                return local != null && SubLevelPositions.finite(local) ? local : world;
            } catch (final Throwable ignored) {
                return world;
            }
        }

        public Vec3 toWorld(final Vec3 local) {
            if (local == null || this.subLevel == null) {
                return local;
            }
            try {
                final Vec3 world = this.subLevel.logicalPose().transformPosition(local);
                return world != null && SubLevelPositions.finite(world) ? world : local;
            } catch (final Throwable ignored) {
                return local;
            }
        }
    }

    /**
     * rootLevel already falls back to its argument, so the space's level is null only when level
     * is null.
     */
    public static BlockSpace rootSpace(final Level level) {
        final Level root = rootLevel(level);
        return new BlockSpace(root != null ? root : level, "root", null);
    }

    /**
     * Raycasts against collider shapes and fluid sources only, with no entity; when the context
     * carries Sable's extension it is marked not to be projected, and failures while setting that
     * flag are ignored so the clip still runs.
     */
    public static BlockHitResult clipIn(final Level level, final Vec3 from, final Vec3 to) {
        if (level == null || from == null || to == null) {
            return null;
        }
        final ClipContext context = new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.SOURCE_ONLY, (Entity) null);
        try {
            if (context instanceof ClipContextExtension extension) {
                extension.sable$setDoNotProject(true);
            }
        } catch (final Throwable ignored) {
        }
        return level.clip(context);
    }

    public static BlockSpace plotSpace(final Level level, final Vec3 target) {
        return plotSpace(level, target, null);
    }

    /**
     * Looks up a live sub-level containing target in level, then in the explicit root or else the
     * resolved root; returns null when none is found, it is removed, it has no level, or anything
     * throws.
     */
    public static BlockSpace plotSpace(final Level level, final Vec3 target, final Level root) {
        if (level == null || target == null) {
            return null;
        }
        try {
            SubLevel subLevel = Sable.HELPER.getContaining(level, target);
            if (subLevel == null || subLevel.isRemoved()) {
                final Level fallback = root != null ? root : rootLevel(level);
                if (fallback != null && fallback != level) {
                    subLevel = Sable.HELPER.getContaining(fallback, target);
                }
            }
            if (subLevel == null || subLevel.isRemoved()) {
                return null;
            }
            final Level plot = subLevel.getLevel();
            return plot == null ? null : new BlockSpace(plot, "plot", subLevel);
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * True when projection moves the point by more than 0.001 blocks (squared distance above
     * 1e-6); an unprojected point comes back identical, giving distance 0 and false.
     */
    public static boolean inPlotSpace(final Level level, final Vec3 local) {
        if (level == null || local == null) {
            return false;
        }
        final Vec3 world = worldPosition(level, local);
        return world.distanceToSqr(local) > 1.0E-6D;
    }

    private static BlockEntity blockEntityIn(final Level level, final BlockPos pos) {
        try {
            return level == null ? null : level.getBlockEntity(pos);
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * Same lookup as plotSpace but by block position, returning only the sub-level's level;
     * removed sub-levels count as absent.
     */
    private static Level plotLevel(final Level level, final BlockPos pos) {
        try {
            SubLevel subLevel = Sable.HELPER.getContaining(level, pos);
            if (subLevel == null || subLevel.isRemoved()) {
                final Level root = rootLevel(level);
                if (root != null && root != level) {
                    subLevel = Sable.HELPER.getContaining(root, pos);
                }
            }
            return subLevel == null || subLevel.isRemoved() ? null : subLevel.getLevel();
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * Falls back to the given level when the container has no level or the lookup throws, so
     * callers test root != level to see whether a distinct root exists.
     */
    private static Level rootLevel(final Level level) {
        try {
            final Level root = SubLevelContainer.getContainer(level).getLevel();
            return root != null ? root : level;
        } catch (final Throwable ignored) {
            return level;
        }
    }

    /**
     * Guards every conversion against NaN or infinite components.
     */
    private static boolean finite(final Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
