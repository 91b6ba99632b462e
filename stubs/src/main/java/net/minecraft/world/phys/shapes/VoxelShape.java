// Stand-in for Minecraft's VoxelShape: a block's collision box, empty or the full cube.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class VoxelShape {
    private final boolean empty;

    VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }

    /** Where the segment from..to enters the shape placed at pos, or null when it misses. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (empty) return null;
        return new AABB(pos).clip(from, to).map(hit -> new BlockHitResult(hit, Direction.UP, pos, false)).orElse(null);
    }
}
