// Stand-in for Copycats+'s CCBlocks: the Copycats+ blocks the mod reads.
package com.copycatsplus.copycats;

import com.copycatsplus.copycats.content.copycat.half_layer.CopycatHalfLayerBlock;

import java.util.function.Supplier;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class CCBlocks {
    /**
     * Built on first use with default properties and never registered, unlike the registered
     * Copycats+ block entry.
     */
    public static final Supplier<CopycatHalfLayerBlock> COPYCAT_HALF_LAYER = new Supplier<>() {
        private CopycatHalfLayerBlock block;

        @Override
        public synchronized CopycatHalfLayerBlock get() {
            if (block == null) block = new CopycatHalfLayerBlock(BlockBehaviour.Properties.of());
            return block;
        }
    };

    private CCBlocks() {
    }
}
