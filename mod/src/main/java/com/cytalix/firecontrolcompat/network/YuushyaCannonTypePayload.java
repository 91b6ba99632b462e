/*
 * A client-to-server packet that asks to set the cannon type of the block at a given position. The
 * position is encoded first and the type ordinal second, as a varint. The handler defers its work
 * to the server thread. It drops the request unless the sender is a server player, the Yuushya
 * compat is available, the player can reach the block, and the player is in a server level. Only
 * then is the ordinal mapped to a YuushyaCannonType and applied.
 */
package com.cytalix.firecontrolcompat.network;

import com.cytalix.firecontrolcompat.compat.yuushya.YuushyaBigCannonCompat;
import com.cytalix.firecontrolcompat.compat.yuushya.YuushyaCannonType;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record YuushyaCannonTypePayload(BlockPos pos, int cannonType) implements CustomPacketPayload {
    public static final Type<YuushyaCannonTypePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "yuushya_cannon_type"));
    public static final StreamCodec<RegistryFriendlyByteBuf, YuushyaCannonTypePayload> STREAM_CODEC =
            StreamCodec.of(YuushyaCannonTypePayload::write, YuushyaCannonTypePayload::read);

    /**
     * Must write the fields in the same order that read() consumes them.
     */
    private static void write(RegistryFriendlyByteBuf buf, YuushyaCannonTypePayload payload) {
        buf.writeBlockPos(payload.pos);
        buf.writeVarInt(payload.cannonType);
    }

    private static YuushyaCannonTypePayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the position is read before the
        // varint, matching write().
        return new YuushyaCannonTypePayload(buf.readBlockPos(), buf.readVarInt());
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registered only for play-to-server under protocol version "1", so clients cannot receive
        // this payload.
        event.registrar("1").playToServer(TYPE, STREAM_CODEC, YuushyaCannonTypePayload::handleServer);
    }

    public static void handleServer(YuushyaCannonTypePayload payload, IPayloadContext context) {
        // Network handlers run off the main thread, so the level must only be touched inside
        // enqueueWork.
        context.enqueueWork(() -> {
            // canInteractWithBlock allows 1.0 block of slack beyond normal reach. The instanceof
            // checks also bind the player and level used below.
            if (!(context.player() instanceof ServerPlayer player)
                    || !YuushyaBigCannonCompat.isAvailable()
                    || !player.canInteractWithBlock(payload.pos, 1.0D)
                    || !(player.level() instanceof ServerLevel serverLevel)) {
                return;
            }
            // The raw ordinal from the client is turned into a cannon type through
            // YuushyaCannonType.byOrdinal before it is used.
            YuushyaBigCannonCompat.setCannonType(serverLevel, payload.pos, YuushyaCannonType.byOrdinal(payload.cannonType));
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
