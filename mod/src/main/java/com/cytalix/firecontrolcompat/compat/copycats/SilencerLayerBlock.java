/*
 * Full-layer silencer block that keeps Copycats+ layer behaviour but uses its own single-state
 * block entity type, separate from the type shared by board and half layer.
 */
package com.cytalix.firecontrolcompat.compat.copycats;

import com.copycatsplus.copycats.content.copycat.layer.CopycatLayerBlock;
import com.copycatsplus.copycats.foundation.copycat.CCCopycatBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * 整层消声装甲：继承 Copycats+ 的层方块，使用单独注册的方块实体类型
 * （见 {@link SilencerLayerBlockEntity}）。
 */
public class SilencerLayerBlock extends CopycatLayerBlock {

    public SilencerLayerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntityType<? extends CCCopycatBlockEntity> getBlockEntityType() {
        return SilencerBlocks.layerBlockEntity();
    }
}
