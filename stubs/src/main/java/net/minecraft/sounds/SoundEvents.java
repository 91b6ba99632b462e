// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Each sound is built directly and never registered, unlike Minecraft, which registers them in its
 * sound registry.
 */
public final class SoundEvents {
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH =
        new SoundEvent(ResourceLocation.withDefaultNamespace("entity.firework_rocket.launch"));

    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST =
        new SoundEvent(ResourceLocation.withDefaultNamespace("entity.firework_rocket.large_blast"));
    public static final net.minecraft.core.Holder.Reference<SoundEvent> GENERIC_EXPLODE = new net.minecraft.core.Holder.Reference<>(
        net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.SOUND_EVENT,
            ResourceLocation.withDefaultNamespace("entity.generic.explode")),
        new SoundEvent(ResourceLocation.withDefaultNamespace("entity.generic.explode")));

    private SoundEvents() {
    }
}
