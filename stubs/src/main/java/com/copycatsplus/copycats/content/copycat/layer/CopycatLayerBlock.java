// Stand-in for Copycats+'s CopycatLayerBlock: a copycat layer; its entity comes from getBlockEntityType().
package com.copycatsplus.copycats.content.copycat.layer;

import com.copycatsplus.copycats.foundation.copycat.CCCopycatBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CopycatLayerBlock extends Block implements EntityBlock {
    public CopycatLayerBlock(Properties properties) {
        super(properties);
    }

    /**
     * Null in this stub, so no entity is made; Copycats+ returns its registered entity type.
     */
    public BlockEntityType<? extends CCCopycatBlockEntity> getBlockEntityType() {
        return null;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        BlockEntityType<? extends CCCopycatBlockEntity> type = getBlockEntityType();
        return type == null ? null : type.create(pos, state);
    }
}
