// Stand-in for Mianbao's item registry: the items the mod checks for.
package net.mcreator.myfirstmod.init;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class MianbaosModernwarfareModItems {
    private static final Item HIGHEXPLOSIVEVISUALGUIDEDTORPEDO_ITEM = item("highexplosivevisualguidedtorpedoitem");
    public static final Supplier<Item> HIGHEXPLOSIVEVISUALGUIDEDTORPEDOITEM = () -> HIGHEXPLOSIVEVISUALGUIDEDTORPEDO_ITEM;
    private static final Item ANTITANKMISSILE_2_ITEM = item("antitankmissile_2");
    /** The pack's own air-to-ground anti-tank missile round. */
    public static final Supplier<Item> ANTITANKMISSILE_2 = () -> ANTITANKMISSILE_2_ITEM;
    private static final Item PORTABLEANTIAIRMISSILE_ITEM = item("portableantiairmissile");
    /** The pack's portable (ordinary) air-defence missile round. */
    public static final Supplier<Item> PORTABLEANTIAIRMISSILE = () -> PORTABLEANTIAIRMISSILE_ITEM;

    private MianbaosModernwarfareModItems() {
    }

    private static Item item(String path) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path),
            new Item(new Item.Properties()));
    }
}
