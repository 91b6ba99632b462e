// Stand-in for ShaoLib's BlockImpactSupport: the block a projectile struck and its state in the level now.
package com.verr1.shaolib.munitions.projectile.impact;

import com.verr1.shaolib.api.projectile.ProjectileServerContext;
import com.verr1.shaolib.api.raycast.ShaolibBlockHitResult;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockImpactSupport {
    private BlockImpactSupport() {
    }

    public static BlockPos impactedBlockPos(ShaolibBlockHitResult hit) {
        return hit.blockPos();
    }

    public static Optional<BlockState> liveBlockState(ProjectileServerContext<?> ctx, ShaolibBlockHitResult hit) {
        return ctx.level() == null ? Optional.empty() : Optional.of(ctx.level().getBlockState(hit.blockPos()));
    }
}
