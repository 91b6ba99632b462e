// Stand-in for NeoForge's RegisterClientExtensionsEvent: posted on the mod bus (client) to give items their hooks.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (IClientItemExtensions.Registered.BY_ITEM.putIfAbsent(item, extensions) != null) {
                throw new IllegalStateException("Duplicate item extensions for " + item);
            }
        }
    }
}
