/*
 * Tests whether a straight segment between two points is free of solid blocks by sampling block
 * cells every half block, and whether a painted spot is reachable from a point.
 */
package com.cytalix.firecontrolcompat.laser;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class LaserSeeker {

    private static final double SAMPLE_STEP = 0.5;

    private static final double END_MARGIN = 0.75;

    private LaserSeeker() {}

    /**
     * Requires a spot that was not flagged blocked when painted and a clear line from from to its
     * position.
     */
    public static boolean spotReachable(Level level, Vec3 from, LaserSpots.Spot spot) {
        return spot != null
            && !spot.blocked()
            && lineOfSight(level, from, spot.position());
    }

    public static boolean lineOfSight(Level level, Vec3 from, Vec3 to) {
        if (level == null || from == null || to == null) return true;
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        if (length < SAMPLE_STEP) return true;
        Vec3 step = delta.scale(1.0 / length);
        // Samples start 0.75 blocks after from and stop 0.75 before to, so blocks at either
        // endpoint are ignored: a 3-block segment is sampled at 0.75, 1.25, 1.75 and 2.25. A
        // 1.2-block segment takes no samples, and segments under 0.5 blocks, null inputs and
        // errors all count as clear.
        double travelled = END_MARGIN;
        final double travelEnds = length - END_MARGIN;
        try {
            while (travelled <= travelEnds) {
                Vec3 sample = from.add(step.scale(travelled));
                BlockPos cell = BlockPos.containing(sample);
                BlockState state = level.getBlockState(cell);
                if (!state.isAir() && !state.getCollisionShape(level, cell).isEmpty()) {
                    return false;
                }
                travelled += SAMPLE_STEP;
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }
}
