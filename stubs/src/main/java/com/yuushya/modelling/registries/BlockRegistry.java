// Stand-in for Yuushya's BlockRegistry: its blocks that the mod names, as holders.
package com.yuushya.modelling.registries;

import com.yuushya.modelling.blockentity.showblock.ShowBlock;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class BlockRegistry {
    private static final Block SHOW = new ShowBlock(BlockBehaviour.Properties.of().strength(4.0F), 1);

    public static final Supplier<Block> SHOW_BLOCK = () -> SHOW;

    private BlockRegistry() {
    }
}
