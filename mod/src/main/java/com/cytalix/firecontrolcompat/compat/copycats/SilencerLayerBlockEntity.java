/*
 * Block entity for the full-layer silencer block: single-state Copycats+ copycat storage under the
 * full-layer type from SilencerBlocks.
 */
package com.cytalix.firecontrolcompat.compat.copycats;

import com.copycatsplus.copycats.foundation.copycat.CCCopycatBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 整层消声装甲的方块实体：沿用 Copycats+ 的单层方块实体，
 * 类型为本模块注册的整层方块实体类型。
 */
public class SilencerLayerBlockEntity extends CCCopycatBlockEntity {

    public SilencerLayerBlockEntity(BlockPos pos, BlockState state) {
        super(SilencerBlocks.layerBlockEntity(), pos, state);
    }
}
