/*
 * Half-layer silencer block reusing Copycats+ half-layer behaviour with the shared silencer block
 * entity type. The Copycats+ transform helpers work on their own half-layer states. Each transform
 * therefore copies matching properties onto that block's state, runs the helper, and copies the
 * result back. A failure anywhere leaves the state or storage as it was.
 */
package com.cytalix.firecontrolcompat.compat.copycats;

import com.copycatsplus.copycats.CCBlocks;
import com.copycatsplus.copycats.content.copycat.half_layer.CopycatHalfLayerBlock;
import com.copycatsplus.copycats.foundation.copycat.multistate.IMultiStateCopycatBlockEntity;
import com.copycatsplus.copycats.foundation.copycat.multistate.MultiStateCopycatBlockEntity;
import com.copycatsplus.copycats.utility.BlockUtils;
import com.simibubi.create.content.contraptions.StructureTransform;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 半层消声装甲：继承 Copycats+ 的半层方块。变换时先把状态转成 Copycats+ 的
 * 半层方块状态来计算，再把属性拷回本方块；出错时保持原状。
 */
public class SilencerHalfLayerBlock extends CopycatHalfLayerBlock {

    public SilencerHalfLayerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntityType<? extends MultiStateCopycatBlockEntity> getBlockEntityType() {
        return SilencerBlocks.blockEntity();
    }

    @Override
    public BlockState transform(BlockState state, StructureTransform transform) {
        try {
            BlockState copycat = asCopycat(state);
            return BlockUtils.tryCopyProperties(
                    CopycatHalfLayerBlock.fromTransformableState(copycat,
                            CopycatHalfLayerBlock.toTransformableState(copycat).transform(transform)),
                    defaultBlockState());
        } catch (Throwable ignored) {
            return state;
        }
    }

    @Override
    public void transformStorage(BlockState state, IMultiStateCopycatBlockEntity blockEntity, StructureTransform transform) {
        try {
            BlockState copycat = asCopycat(state);
            BlockState untransformed = CopycatHalfLayerBlock.fromTransformableState(copycat,
                    CopycatHalfLayerBlock.toTransformableState(copycat).untransform(transform));
            CopycatHalfLayerBlock.fromTransformableStorage(untransformed, blockEntity,
                    CopycatHalfLayerBlock.toTransformableStorage(untransformed, blockEntity).transform(transform));
        } catch (Throwable ignored) {}
    }

    private static BlockState asCopycat(BlockState state) {
        // Copies only the properties both blocks share onto the Copycats+ half-layer default
        // state.
        return BlockUtils.tryCopyProperties(state, CCBlocks.COPYCAT_HALF_LAYER.get().defaultBlockState());
    }
}
