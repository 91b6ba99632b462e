// Stand-in for NeoForge's PacketDistributor: both halves run in one process, so a payload is encoded with its codec,
// decoded again and queued for the receiving side, whose registered handler takes it, with that side's player, when
// that side next ticks (the server at the start of MinecraftServer.tickServer, the client at the start of
// Minecraft.tick), as the game hands received packets to the main thread.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private static final Queue<Runnable> TO_SERVER = new ArrayDeque<>();
    private static final Queue<Runnable> TO_CLIENT = new ArrayDeque<>();

    private PacketDistributor() {
    }

    /** From the client to the server, as the client's player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft client = Minecraft.getInstance();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (client == null || client.player == null || server == null) {
            throw new IllegalStateException("Cannot send serverbound payloads without a connection");
        }
        ServerPlayer sender = server.getPlayers().stream()
            .filter(p -> p.getUUID().equals(client.player.getUUID())).findFirst().orElseThrow();
        deliver(payload, sender);
        for (CustomPacketPayload p : payloads) deliver(p, sender);
    }

    /** From the server to one player; its client handles it when that player is the client's. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload p : payloads) send(player, p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : server.getPlayers()) sendToPlayer(player, payload, payloads);
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = roundTrip(payload, false);
        player.receivedPayloads().add(received);
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.player != null && client.player.getUUID().equals(player.getUUID())) {
            TO_CLIENT.add(() -> {
                if (client.player != null) handle(received, false, client.player);
            });
        }
    }

    private static void deliver(CustomPacketPayload payload, ServerPlayer sender) {
        CustomPacketPayload received = roundTrip(payload, true);
        TO_SERVER.add(() -> handle(received, true, sender));
    }

    /** The server takes the payloads the client sent, in order (called as the server ticks). */
    public static void handleQueuedToServer() {
        for (Runnable next = TO_SERVER.poll(); next != null; next = TO_SERVER.poll()) next.run();
    }

    /** The client takes the payloads the server sent it, in order (called as the client ticks). */
    public static void handleQueuedToClient() {
        for (Runnable next = TO_CLIENT.poll(); next != null; next = TO_CLIENT.poll()) next.run();
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(T payload, boolean toServer) {
        PayloadRegistrar.Registration<T> reg = registration(payload, toServer);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        ((StreamCodec<RegistryFriendlyByteBuf, T>) reg.codec()).encode(buf, payload);
        T decoded = ((StreamCodec<RegistryFriendlyByteBuf, T>) reg.codec()).decode(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        return decoded;
    }

    private static <T extends CustomPacketPayload> void handle(T payload, boolean toServer, Player receiver) {
        PayloadRegistrar.Registration<T> reg = registration(payload, toServer);
        IPayloadHandler<T> handler = toServer ? reg.serverHandler() : reg.clientHandler();
        IPayloadContext context = () -> receiver;
        handler.handle(payload, context);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> PayloadRegistrar.Registration<T> registration(T payload, boolean toServer) {
        PayloadRegistrar.Registration<T> reg =
            (PayloadRegistrar.Registration<T>) PayloadRegistrar.registered().get(payload.type().id());
        if (reg == null || (toServer ? reg.serverHandler() : reg.clientHandler()) == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go "
                + (toServer ? "to the server" : "to the client"));
        }
        return reg;
    }
}
