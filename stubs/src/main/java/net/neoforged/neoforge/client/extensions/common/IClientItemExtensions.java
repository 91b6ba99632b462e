// Stand-in for NeoForge's IClientItemExtensions: an item's client-side hooks, such as its custom renderer.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    /** The extensions registered for the item, or the defaults. */
    static IClientItemExtensions of(Item item) {
        return Registered.BY_ITEM.getOrDefault(item, DEFAULT);
    }

    /** What RegisterClientExtensionsEvent filled. */
    final class Registered {
        static final Map<Item, IClientItemExtensions> BY_ITEM = new ConcurrentHashMap<>();

        private Registered() {
        }
    }
}
