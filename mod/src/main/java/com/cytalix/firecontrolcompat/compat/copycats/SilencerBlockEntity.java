/*
 * Block entity for the board and half-layer silencer blocks, built on Copycats+ multi-state
 * storage with the type registered in SilencerBlocks.
 */
package com.cytalix.firecontrolcompat.compat.copycats;

import com.copycatsplus.copycats.foundation.copycat.multistate.MultiStateCopycatBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 消声装甲（板/半层）的方块实体：沿用 Copycats+ 的多层随形存储，
 * 只把类型换成本模块注册的方块实体类型。
 */
public class SilencerBlockEntity extends MultiStateCopycatBlockEntity {

    public SilencerBlockEntity(BlockPos pos, BlockState state) {
        super(SilencerBlocks.blockEntity(), pos, state);
    }
}
