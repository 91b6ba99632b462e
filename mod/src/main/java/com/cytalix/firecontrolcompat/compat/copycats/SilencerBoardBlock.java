/*
 * Board-shaped silencer block that keeps Copycats+ board behaviour and points it at the shared
 * silencer block entity type instead of Copycats+'s own.
 */
package com.cytalix.firecontrolcompat.compat.copycats;

import com.copycatsplus.copycats.content.copycat.board.CopycatBoardBlock;
import com.copycatsplus.copycats.foundation.copycat.multistate.MultiStateCopycatBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * 板状消声装甲：继承 Copycats+ 的板方块，只负责挂上本模块的方块实体类型。
 */
public class SilencerBoardBlock extends CopycatBoardBlock {

    public SilencerBoardBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntityType<? extends MultiStateCopycatBlockEntity> getBlockEntityType() {
        return SilencerBlocks.blockEntity();
    }
}
