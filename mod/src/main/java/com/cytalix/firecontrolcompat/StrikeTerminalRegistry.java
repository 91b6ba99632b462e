/*
 * Creates the strike terminal item, limited to one per stack, in a deferred item register for the
 * firecontrolcompat namespace. register must attach that register to an event bus before
 * STRIKE_TERMINAL.get(), which addToTab uses, can resolve the item. name builds a translatable
 * component from the item's translation key.
 */
package com.cytalix.firecontrolcompat;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class StrikeTerminalRegistry {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("firecontrolcompat");
    public static final DeferredItem<Item> STRIKE_TERMINAL = ITEMS.register("strike_terminal",
            () -> new StrikeTerminalItem(new Item.Properties().stacksTo(1)));

    private StrikeTerminalRegistry() {
    }

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }

    public static void addToTab(CreativeModeTab.Output output) {
        output.accept(STRIKE_TERMINAL.get());
    }

    public static Component name() {
        return Component.translatable("item.firecontrolcompat.strike_terminal");
    }
}
