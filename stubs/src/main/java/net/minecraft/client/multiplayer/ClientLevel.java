// Stand-in for Minecraft's ClientLevel: the client's copy of a level.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** The entities the client draws: all of its level's. */
    public Iterable<net.minecraft.world.entity.Entity> entitiesForRendering() {
        return entitiesView();
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }
}
