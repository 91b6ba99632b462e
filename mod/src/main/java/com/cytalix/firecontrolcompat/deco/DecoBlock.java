package com.cytalix.firecontrolcompat.deco;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A plain decorative block of {@link DecoRegistry}; it only looks the part.
 */
public class DecoBlock extends Block {
    public DecoBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
