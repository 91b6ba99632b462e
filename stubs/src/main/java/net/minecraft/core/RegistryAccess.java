// Stand-in for Minecraft's RegistryAccess: the game's registries as one lookup.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/**
 * Every instance here reads only BuiltInRegistries, never a world's data-driven registries.
 */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {
    };

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        @SuppressWarnings("unchecked")
        Registry<E> registry = (Registry<E>) BuiltInRegistries.get((ResourceKey) key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return registry;
    }
}
