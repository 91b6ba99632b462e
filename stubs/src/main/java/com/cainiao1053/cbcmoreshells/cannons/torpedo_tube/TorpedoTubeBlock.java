// Stand-in for CBC More Shells' TorpedoTubeBlock: a torpedo tube part, facing along the tube.
package com.cainiao1053.cbcmoreshells.cannons.torpedo_tube;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class TorpedoTubeBlock extends DirectionalBlock {
    private static final MapCodec<TorpedoTubeBlock> CODEC = simpleCodec(TorpedoTubeBlock::new);

    public TorpedoTubeBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    public Direction getFacing(BlockState state) {
        return state.getValue(FACING);
    }
}
