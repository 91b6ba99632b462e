// Stand-in for Minecraft's ServerPlayerConnection: a player's connection as entity tracking sees it.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public interface ServerPlayerConnection {
    ServerPlayer getPlayer();

    /** Sends a vanilla packet to the player's client. */
    void send(net.minecraft.network.protocol.Packet<?> packet);
}
