// Stand-in for Minecraft's AbstractTexture: a texture with its GL id (none is uploaded here).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    public int getId() {
        return -1;
    }
}
