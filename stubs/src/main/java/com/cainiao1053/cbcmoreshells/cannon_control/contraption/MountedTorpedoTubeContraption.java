// Stand-in for CBC More Shells' MountedTorpedoTubeContraption: torpedo tubes assembled on a cannon mount. Firing
// launches the round loaded in the first tube that has one, out of that tube along its facing.
package com.cainiao1053.cbcmoreshells.cannon_control.contraption;

import com.cainiao1053.cbcmoreshells.cannons.torpedo_tube.ITorpedoTubeBlockEntity;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.AbstractCannonTorpedoProjectile;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.TorpedoProjectileBlock;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public class MountedTorpedoTubeContraption extends AbstractMountedCannonContraption {
    private static final float LAUNCH_SPEED = 1.0F;

    public void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity) {
        for (Map.Entry<BlockPos, BlockEntity> part : presentBlockEntities.entrySet()) {
            if (!(part.getValue() instanceof ITorpedoTubeBlockEntity tube)) continue;
            StructureTemplate.StructureBlockInfo round = tube.cannonBehavior().block();
            if (!(round.state().getBlock() instanceof TorpedoProjectileBlock<?> block)) continue;
            AbstractCannonTorpedoProjectile projectile = block.getProjectile(level, List.of(round));
            tube.cannonBehavior().removeBlock();
            if (projectile == null) return;
            Direction facing = round.state().getValue(DirectionalBlock.FACING);
            Vec3 muzzle = entity.toGlobalVector(Vec3.atCenterOf(part.getKey()).add(facing.getStepX(), facing.getStepY(),
                facing.getStepZ()), 1.0F);
            projectile.setPos(muzzle);
            projectile.shoot(facing.getStepX(), facing.getStepY(), facing.getStepZ(), LAUNCH_SPEED, 0.0F);
            level.addFreshEntity(projectile);
            return;
        }
    }
}
