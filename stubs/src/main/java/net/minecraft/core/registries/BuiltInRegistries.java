// Stand-in for Minecraft's BuiltInRegistries: the game's registries, filled by the registry events.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Unlike the game's, these registries start empty apart from two vanilla sounds, so no vanilla
 * block, item, entity type or game event can be found here.
 */
public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, MappedRegistry<?>> ALL = new LinkedHashMap<>();
    public static final Registry<Block> BLOCK = add(Registries.BLOCK);
    public static final Registry<Item> ITEM = add(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB);
    /** Holds the vanilla sounds the mod plays by name. */
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = vanillaSounds(add(Registries.SOUND_EVENT),
        "block.candle.place", "block.fire.extinguish");
    public static final Registry<net.minecraft.world.level.gameevent.GameEvent> GAME_EVENT = add(Registries.GAME_EVENT);
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = add(Registries.PARTICLE_TYPE);

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        ALL.put(key, registry);
        return registry;
    }

    private static Registry<net.minecraft.sounds.SoundEvent> vanillaSounds(Registry<net.minecraft.sounds.SoundEvent> registry,
                                                                          String... names) {
        for (String name : names) {
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.withDefaultNamespace(name);
            Registry.register(registry, id, new net.minecraft.sounds.SoundEvent(id));
        }
        return registry;
    }

    /** The registry with the key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> get(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.get(key);
    }

    public static Iterable<MappedRegistry<?>> all() {
        return ALL.values();
    }
}
