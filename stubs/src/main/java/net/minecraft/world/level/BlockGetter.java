// Stand-in for Minecraft's BlockGetter: read access to blocks and block entities.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    /**
     * Visits the blocks the segment from..to passes through, in order, until the visitor returns non-null; the miss
     * function answers when none does.
     */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> visitor,
            Function<C, T> miss) {
        if (from.equals(to)) return miss.apply(context);
        // Starts from the exact segment ends here, unlike Minecraft, which first stretches the
        // segment by a tiny fraction at both ends.
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tX = deltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double tY = deltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double tZ = deltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        T hit = visitor.apply(context, new BlockPos(x, y, z));
        while (hit == null && (tX <= 1.0 || tY <= 1.0 || tZ <= 1.0)) {
            if (tX < tY && tX < tZ) {
                x += stepX;
                tX += deltaX;
            } else if (tY < tZ) {
                y += stepY;
                tY += deltaY;
            } else {
                z += stepZ;
                tZ += deltaZ;
            }
            hit = visitor.apply(context, new BlockPos(x, y, z));
        }
        return hit != null ? hit : miss.apply(context);
    }
}
