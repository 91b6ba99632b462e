/*
 * Carries one boolean from server to client saying whether optical block lock is active, written
 * as a single boolean by the write/read pair. On arrival the client handler passes the value to
 * OpticalLockFollowState on the main client thread. register must be called during payload
 * registration before this payload can be sent or received.
 */
package com.cytalix.firecontrolcompat.network;

import com.cytalix.firecontrolcompat.client.OpticalLockFollowState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpticalBlockLockPayload(boolean blockLock)
        implements CustomPacketPayload {
    public static final Type<OpticalBlockLockPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("firecontrolcompat",
                    "optical_block_lock"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpticalBlockLockPayload> STREAM_CODEC =
            StreamCodec.of(
                    OpticalBlockLockPayload::write,
                    OpticalBlockLockPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, OpticalBlockLockPayload payload) {
        buf.writeBoolean(payload.blockLock);
    }

    private static OpticalBlockLockPayload read(RegistryFriendlyByteBuf buf) {
        return new OpticalBlockLockPayload(buf.readBoolean());
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registered as play-to-client under registrar version "1", so the server sends it and
        // only the client has a handler for it.
        event.registrar("1").playToClient(TYPE, STREAM_CODEC, OpticalBlockLockPayload::handleClient);
    }

    public static void handleClient(OpticalBlockLockPayload payload, IPayloadContext context) {
        // enqueueWork moves the state change onto the main client thread, because payload handlers
        // may be called on a network thread.
        context.enqueueWork(() -> OpticalLockFollowState.applyBlockLock(payload.blockLock));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
