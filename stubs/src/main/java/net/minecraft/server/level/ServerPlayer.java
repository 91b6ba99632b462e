// Stand-in for Minecraft's ServerPlayer: a connected player; the messages sent to its client are kept in order.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;

public class ServerPlayer extends Player implements CommandSource {
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    /** The player's connection, as entity tracking sees it. */
    public final net.minecraft.server.network.ServerPlayerConnection connection =
        new net.minecraft.server.network.ServerPlayerConnection() {
            @Override
            public ServerPlayer getPlayer() {
                return ServerPlayer.this;
            }

            /** The packet is kept with the payloads sent to the client. */
            @Override
            public void send(net.minecraft.network.protocol.Packet<?> packet) {
                payloads.add(packet);
            }
        };
    private final MinecraftServer server;
    private final List<Component> received = new ArrayList<>();
    private final List<Object> payloads = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public void sendSystemMessage(Component message) {
        received.add(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        received.add(message);
    }

    /** What this player's client was shown, oldest first. */
    public List<Component> receivedMessages() {
        return received;
    }

    /** The payloads sent to this player's client, oldest first. */
    public List<Object> receivedPayloads() {
        return payloads;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), Vec2.ZERO, serverLevel(), server.getProfilePermissions(this),
            getScoreboardName(), getName(), server, this);
    }
}
