// Stand-in for Minecraft's TextureManager: the loaded textures by location; none are loaded here.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    public AbstractTexture getTexture(ResourceLocation location) {
        return null;
    }
}
