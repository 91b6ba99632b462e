// Part of the stand-in for Mianbao's rack procedures: a rack lets its round go. The round appears two blocks below the rack moving along the rack's facing, and a bomb rack turns into the empty rack.
package net.mcreator.myfirstmod.procedures;

import net.mcreator.myfirstmod.init.MianbaosModernwarfareModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

final class RackRelease {
    private RackRelease() {
    }

    static void release(LevelAccessor world, double x, double y, double z, String rack, EntityType<?> round,
                        double speed, boolean emptiesRack) {
        BlockPos pos = BlockPos.containing(x, y, z);
        if (!(world instanceof Level level) || level.isClientSide()) return;
        BlockState state = level.getBlockState(pos);
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null || !id.getPath().equals(rack)) return;
        Entity entity = round.create(level);
        if (entity == null) return;
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
            ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        entity.setPos(Vec3.atCenterOf(pos).add(0, -2, 0));
        entity.setDeltaMovement(new Vec3(facing.getStepX(), 0, facing.getStepZ()).scale(speed));
        if (emptiesRack) level.setBlock(pos, MianbaosModernwarfareModBlocks.RACK.get().defaultBlockState(), 3);
        level.addFreshEntity(entity);
    }
}
