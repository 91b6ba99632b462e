package com.cytalix.firecontrolcompat.underwater;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/**
 * Item form of an acoustic torpedo, plain or air-dropped; placing it puts down its torpedo block. Its fuze and tracer
 * ride on the item and are read when it is loaded into a tube or rack.
 */
public class AcousticTorpedoItem extends BlockItem {
    public AcousticTorpedoItem(final AcousticTorpedoBlock block, final Item.Properties properties) {
        super(block, properties);
    }
}
