// Stand-in for Copycats+'s MultiStateCopycatBlockEntity: the entity of a copycat block made of several parts.
package com.copycatsplus.copycats.foundation.copycat.multistate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MultiStateCopycatBlockEntity extends BlockEntity implements IMultiStateCopycatBlockEntity {
    public MultiStateCopycatBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
