// Stand-in for Minecraft's Items: the air item that empty stacks hold, and the vanilla items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item SPYGLASS = vanilla("spyglass", new Item(new Item.Properties().stacksTo(1)));

    private Items() {
    }

    private static Item vanilla(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
