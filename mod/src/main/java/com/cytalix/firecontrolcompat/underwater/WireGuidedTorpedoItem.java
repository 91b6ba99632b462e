package com.cytalix.firecontrolcompat.underwater;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/**
 * Item form of the wire-guided torpedo; placing it puts down a {@link WireGuidedTorpedoBlock}.
 */
public class WireGuidedTorpedoItem extends BlockItem {
    public WireGuidedTorpedoItem(final WireGuidedTorpedoBlock block, final Item.Properties properties) {
        super(block, properties);
    }
}
