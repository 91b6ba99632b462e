// Stand-in for Copycats+'s CopycatHalfLayerBlock: a copycat half layer, turned with contraptions through its
// transformable state and storage (the stand-in leaves both as they are).
package com.copycatsplus.copycats.content.copycat.half_layer;

import com.copycatsplus.copycats.foundation.copycat.multistate.IMultiStateCopycatBlockEntity;
import com.copycatsplus.copycats.foundation.copycat.multistate.MultiStateCopycatBlockEntity;
import com.simibubi.create.content.contraptions.StructureTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CopycatHalfLayerBlock extends Block implements EntityBlock {
    public CopycatHalfLayerBlock(Properties properties) {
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

    public BlockState transform(BlockState state, StructureTransform transform) {
        return state;
    }

    public void transformStorage(BlockState state, IMultiStateCopycatBlockEntity blockEntity, StructureTransform transform) {
    }

    public static TransformableState toTransformableState(BlockState state) {
        return new TransformableState(state);
    }

    public static BlockState fromTransformableState(BlockState state, TransformableState transformable) {
        return transformable.state();
    }

    public static TransformableStorage toTransformableStorage(BlockState state, IMultiStateCopycatBlockEntity blockEntity) {
        return new TransformableStorage(blockEntity);
    }

    public static void fromTransformableStorage(BlockState state, IMultiStateCopycatBlockEntity blockEntity,
                                                TransformableStorage storage) {
    }

    /** A half layer's state in a form that can be turned. */
    public record TransformableState(BlockState state) {
        public TransformableState transform(StructureTransform transform) {
            return this;
        }

        public TransformableState untransform(StructureTransform transform) {
            return this;
        }
    }

    /** A half layer's materials in a form that can be turned. */
    public record TransformableStorage(IMultiStateCopycatBlockEntity blockEntity) {
        public TransformableStorage transform(StructureTransform transform) {
            return this;
        }
    }
}
