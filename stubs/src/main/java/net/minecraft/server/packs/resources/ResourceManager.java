// Stand-in for Minecraft's ResourceManager: the client's resource packs; the stand-in has none.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    ResourceManager EMPTY = location -> Optional.empty();

    Optional<Resource> getResource(ResourceLocation location);
}
