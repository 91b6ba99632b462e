/*
 * Carries one server-to-client snapshot of the sonar list, the torpedo depth settings and the
 * select-input key labels. write encodes these field by field and read decodes them in the same
 * order. STREAM_CODEC joins the two, and register binds it with TYPE to handleClient under
 * protocol version "1". On the client, handleClient moves to the main thread and pushes the
 * torpedo values, then the key labels, then the bound flag and sonar list into their client state
 * holders. none builds the unbound form from stored torpedo defaults with an empty sonar list.
 */
package com.cytalix.firecontrolcompat.network;

import com.cytalix.firecontrolcompat.TorpedoSettingsStore;
import com.cytalix.firecontrolcompat.sonar.SonarSelectInputState;
import com.cytalix.firecontrolcompat.sonar.SonarSettingsState;
import com.cytalix.firecontrolcompat.sonar.TorpedoSettingsState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sonar settings, torpedo depth settings and the select-input keys (server -> client).
 *
 * @param bound   whether the player is bound to a controller to read sonars from
 * @param sonars  the sonars to show (empty when unbound; at most {@link #MAX_SONARS} are sent)
 * @param select  the select-input key labels (empty strings when absent)
 */
public record SonarSettingsSyncPayload(
        boolean bound,
        boolean torpedoHoldDepth,
        double torpedoDepth,
        double torpedoActivation,
        SonarSettingsSyncPayload.Select select,
        List<SonarSettingsSyncPayload.Entry> sonars) implements CustomPacketPayload {

    /** The select-input key labels. */
    public record Select(String first, String second, String normalKey, String advancedKey) {
        /**
         * Empty labels stand for absent keys; both write and handleClient substitute this when
         * select is null, so a null Select is never sent or passed on.
         */
        public static Select none() {
            return new Select("", "", "", "");
        }
    }

    /**
     * The same id has to be registered on both sides, because it is how an incoming packet is
     * matched to this codec and handler.
     */
    public static final CustomPacketPayload.Type<SonarSettingsSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "sonar_settings_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SonarSettingsSyncPayload> STREAM_CODEC = StreamCodec.of(
            SonarSettingsSyncPayload::write, SonarSettingsSyncPayload::read);

    /**
     * The cap applies at both ends: write sends only the first 8 entries of sonars and read never
     * builds more than 8, so a longer list is cut short rather than rejected.
     */
    public static final int MAX_SONARS = 8;

    /**
     * Unbound snapshot: bound is false and the sonar list is empty, but the torpedo fields still
     * come from the given defaults, so the client still receives torpedo values.
     */
    public static SonarSettingsSyncPayload none(TorpedoSettingsStore.Entry defaults, Select select) {
        return new SonarSettingsSyncPayload(false, defaults.holdDepth(), defaults.depth(),
                defaults.activation(), select, List.of());
    }

    public record Entry(
            long pos,
            UUID subLevel,
            double range,
            double halfAngle,
            double elevationUp,
            double elevationDown,
            boolean active,
            double hudX,
            double hudY,
            double hudScale,
            String name) {
    }

    /**
     * Writes fields in exactly the order read consumes them, so a change here needs the matching
     * change in read. writeUtf rejects strings over its limit: 64 characters for each label and 32
     * for a sonar name.
     */
    private static void write(RegistryFriendlyByteBuf buf, SonarSettingsSyncPayload payload) {
        buf.writeBoolean(payload.bound);
        buf.writeBoolean(payload.torpedoHoldDepth);
        buf.writeDouble(payload.torpedoDepth);
        buf.writeDouble(payload.torpedoActivation);
        Select select = payload.select == null ? Select.none() : payload.select;
        buf.writeUtf(select.first(), 64);
        buf.writeUtf(select.second(), 64);
        buf.writeUtf(select.normalKey(), 64);
        buf.writeUtf(select.advancedKey(), 64);
        // Example: with 11 sonars, count is 8, so entries 0 to 7 are written and the last three
        // are dropped.
        int count = Math.min(payload.sonars.size(), MAX_SONARS);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            Entry entry = payload.sonars.get(i);
            buf.writeLong(entry.pos());
            // A presence flag goes before the UUID, so a null subLevel comes back as null instead
            // of being read as a UUID.
            buf.writeBoolean(entry.subLevel() != null);
            if (entry.subLevel() != null) {
                buf.writeUUID(entry.subLevel());
            }
            buf.writeDouble(entry.range());
            buf.writeDouble(entry.halfAngle());
            buf.writeDouble(entry.elevationUp());
            buf.writeDouble(entry.elevationDown());
            buf.writeBoolean(entry.active());
            buf.writeDouble(entry.hudX());
            buf.writeDouble(entry.hudY());
            buf.writeDouble(entry.hudScale());
            // A null name is sent as an empty string, so the reader gets "" and never null.
            buf.writeUtf(entry.name() == null ? "" : entry.name(), 32);
        }
    }

    private static SonarSettingsSyncPayload read(RegistryFriendlyByteBuf buf) {
        boolean bound = buf.readBoolean();
        boolean torpedoHoldDepth = buf.readBoolean();
        double torpedoDepth = buf.readDouble();
        double torpedoActivation = buf.readDouble();
        Select select = new Select(buf.readUtf(64), buf.readUtf(64), buf.readUtf(64), buf.readUtf(64));
        // Clamps the received count to 0..8. For example, a value of 12 becomes 8 and a negative
        // value becomes 0, which also bounds the ArrayList capacity.
        int count = Math.max(0, Math.min(buf.readVarInt(), MAX_SONARS));
        List<Entry> sonars = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long pos = buf.readLong();
            UUID subLevel = buf.readBoolean() ? buf.readUUID() : null;
            // Java evaluates constructor arguments left to right, so the reads run in component
            // order (range, halfAngle, elevationUp, elevationDown, active, hudX, hudY, hudScale,
            // name), which matches write.
            sonars.add(new Entry(pos, subLevel, buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readBoolean(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readUtf(32)));
        }
        return new SonarSettingsSyncPayload(bound, torpedoHoldDepth, torpedoDepth, torpedoActivation, select, sonars);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, STREAM_CODEC,
                (payload, ctx) -> handleClient(payload, ctx));
    }

    /**
     * enqueueWork runs the updates on the client main thread. The torpedo state and key labels are
     * applied before the sonar list.
     */
    public static void handleClient(SonarSettingsSyncPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            TorpedoSettingsState.accept(payload.torpedoHoldDepth(), payload.torpedoDepth(),
                    payload.torpedoActivation());
            // A decoded payload always has a Select. The guard only matters for a payload built
            // locally with a null select.
            Select select = payload.select() == null ? Select.none() : payload.select();
            SonarSelectInputState.accept(select.first(), select.second(), select.normalKey(), select.advancedKey());
            SonarSettingsState.accept(payload.bound(), payload.sonars());
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
