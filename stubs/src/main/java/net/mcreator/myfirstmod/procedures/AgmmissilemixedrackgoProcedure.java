// Stand-in for Mianbao's AgmmissilemixedrackgoProcedure: the mixed air-to-ground rack fires: one round leaves slot 0
// and the pack's anti-tank missile is launched from the rack's muzzle, 3.6 blocks out along its facing.
package net.mcreator.myfirstmod.procedures;

import net.mcreator.myfirstmod.entity.Antitankmissile2tansheEntity;
import net.mcreator.myfirstmod.init.MianbaosModernwarfareModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public class AgmmissilemixedrackgoProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        if (!(world instanceof Level level) || level.isClientSide()
                || !(level.getBlockEntity(pos) instanceof Container rack) || rack.getItem(0).isEmpty()) {
            return;
        }
        rack.removeItem(0, 1);
        BlockState state = level.getBlockState(pos);
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        Antitankmissile2tansheEntity missile = MianbaosModernwarfareModEntities.ANTITANKMISSILE_2TANSHE.get().create(level);
        missile.setPos(new Vec3(pos.getX() + 0.5 + facing.getStepX() * 3.6, pos.getY() + 0.25, pos.getZ() + 0.5 + facing.getStepZ() * 3.6));
        missile.setDeltaMovement(new Vec3(facing.getStepX(), 0, facing.getStepZ()).scale(3.0));
        level.addFreshEntity(missile);
    }
}
