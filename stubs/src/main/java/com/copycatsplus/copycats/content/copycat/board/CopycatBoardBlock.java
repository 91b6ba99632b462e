// Stand-in for Copycats+'s CopycatBoardBlock: a copycat board; its entity comes from getBlockEntityType().
package com.copycatsplus.copycats.content.copycat.board;

import com.copycatsplus.copycats.foundation.copycat.multistate.MultiStateCopycatBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CopycatBoardBlock extends Block implements EntityBlock {
    public CopycatBoardBlock(Properties properties) {
        super(properties);
    }

    /**
     * Null here, so no block entity is made; the real block returns its registered entity type.
     */
    public BlockEntityType<? extends MultiStateCopycatBlockEntity> getBlockEntityType() {
        return null;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        BlockEntityType<? extends MultiStateCopycatBlockEntity> type = getBlockEntityType();
        return type == null ? null : type.create(pos, state);
    }
}
