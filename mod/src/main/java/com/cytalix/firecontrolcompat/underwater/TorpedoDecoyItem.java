package com.cytalix.firecontrolcompat.underwater;

import net.minecraft.world.item.Item;

/**
 * The torpedo decoy round, loaded into the anti-personnel grenade launcher by hand ({@link TorpedoDecoyLauncher}) and
 * fired from it as a {@link TorpedoDecoyEntity}.
 */
public class TorpedoDecoyItem extends Item {
    public TorpedoDecoyItem() {
        super(new Item.Properties());
    }
}
