// Stand-in for Minecraft's SoundType: the sounds of a block material, by name, at full volume and pitch.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");

    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    public float getVolume() {
        return 1.0F;
    }

    public float getPitch() {
        return 1.0F;
    }

    public SoundEvent getPlaceSound() {
        return new SoundEvent(ResourceLocation.withDefaultNamespace("block." + name + ".place"));
    }

    @Override
    public String toString() {
        return name;
    }
}
