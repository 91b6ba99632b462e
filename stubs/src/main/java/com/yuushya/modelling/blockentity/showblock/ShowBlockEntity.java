// Stand-in for Yuushya's ShowBlockEntity: the block entity of a show block.
package com.yuushya.modelling.blockentity.showblock;

import com.yuushya.modelling.registries.BlockEntityRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ShowBlockEntity extends BlockEntity {
    public ShowBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityRegistry.SHOW_BLOCK_ENTITY.get(), pos, state);
    }
}
