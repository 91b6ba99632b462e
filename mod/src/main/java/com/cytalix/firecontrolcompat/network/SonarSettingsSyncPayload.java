/*
 * Carries the server's view of a player's sonar and torpedo settings to the client in one packet.
 * write and read use one fixed field order and must change together: the bound flag, three torpedo
 * values, five selection strings, then a count and up to MAX_SONARS sonar entries. handleClient is
 * registered for server-to-client play traffic. On the main thread it hands the decoded data to
 * TorpedoSettingsState, SonarSelectInputState and SonarSettingsState, in that order. none builds
 * the unbound form, which still carries torpedo settings and the selection.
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
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record SonarSettingsSyncPayload(
        boolean bound,
        boolean torpedoHoldDepth,
        double torpedoDepth,
        double torpedoActivation,
        Select select,
        List<Entry> sonars) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SonarSettingsSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "sonar_settings_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SonarSettingsSyncPayload> STREAM_CODEC =
            StreamCodec.of(SonarSettingsSyncPayload::write, SonarSettingsSyncPayload::read);

    /**
     * Caps the sonar list on both sides of the wire. For example, a list of 10 sends only its
     * first 8 entries.
     */
    public static final int MAX_SONARS = 8;

    /**
     * Builds an unbound payload: bound is false and the sonar list is empty. The torpedo values
     * and the selection are still sent, so the client's copies stay current.
     */
    public static SonarSettingsSyncPayload none(TorpedoSettingsStore.Entry torpedo, Select select) {
        return new SonarSettingsSyncPayload(
                false,
                torpedo.holdDepth(),
                torpedo.depth(),
                torpedo.activation(),
                select,
                List.of());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buf, SonarSettingsSyncPayload payload) {
        buf.writeBoolean(payload.bound);
        buf.writeBoolean(payload.torpedoHoldDepth);
        buf.writeDouble(payload.torpedoDepth);
        buf.writeDouble(payload.torpedoActivation);
        // A null selection is written as five empty strings, and each string is limited to 64
        // characters.
        Select select = payload.select == null ? Select.none() : payload.select;
        buf.writeUtf(select.first(), 64);
        buf.writeUtf(select.second(), 64);
        buf.writeUtf(select.normalKey(), 64);
        buf.writeUtf(select.advancedKey(), 64);
        buf.writeUtf(select.wirelessKey(), 64);
        // Only the first MAX_SONARS entries are written. The count sent equals the number of
        // entries that follow, which keeps read aligned.
        int count = Math.min(payload.sonars.size(), MAX_SONARS);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            Entry sonar = payload.sonars.get(i);
            buf.writeLong(sonar.pos());
            // Same presence-flag scheme as the sub-level in the bind payload, so a null subLevel
            // decodes back to null.
            buf.writeBoolean(sonar.subLevel() != null);
            if (sonar.subLevel() != null) {
                buf.writeUUID(sonar.subLevel());
            }
            buf.writeDouble(sonar.range());
            buf.writeDouble(sonar.halfAngle());
            buf.writeDouble(sonar.elevationUp());
            buf.writeDouble(sonar.elevationDown());
            buf.writeBoolean(sonar.active());
            buf.writeDouble(sonar.hudX());
            buf.writeDouble(sonar.hudY());
            buf.writeDouble(sonar.hudScale());
            // A null name goes out as the empty string with a 32-character cap, so a decoded Entry
            // never has a null name.
            buf.writeUtf(sonar.name() == null ? "" : sonar.name(), 32);
        }
    }

    private static SonarSettingsSyncPayload read(RegistryFriendlyByteBuf buf) {
        boolean bound = buf.readBoolean();
        boolean torpedoHoldDepth = buf.readBoolean();
        double torpedoDepth = buf.readDouble();
        double torpedoActivation = buf.readDouble();
        Select select = new Select(
                buf.readUtf(64),
                buf.readUtf(64),
                buf.readUtf(64),
                buf.readUtf(64),
                buf.readUtf(64));
        // Clamping keeps the loop between 0 and MAX_SONARS even for a negative or oversized count.
        // This also bounds the list allocated on the next line.
        int count = Math.max(0, Math.min(buf.readVarInt(), MAX_SONARS));
        List<Entry> sonars = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long pos = buf.readLong();
            UUID subLevel = buf.readBoolean() ? buf.readUUID() : null;
            // Constructor arguments are evaluated left to right, so these reads follow write's
            // order: range, halfAngle, elevationUp, elevationDown, active, hudX, hudY, hudScale,
            // name.
            sonars.add(new Entry(
                    pos,
                    subLevel,
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readBoolean(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readUtf(32)));
        }
        return new SonarSettingsSyncPayload(bound, torpedoHoldDepth, torpedoDepth, torpedoActivation, select, sonars);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(TYPE, STREAM_CODEC, SonarSettingsSyncPayload::handleClient);
    }

    public static void handleClient(SonarSettingsSyncPayload payload, IPayloadContext context) {
        // The selection fallback mirrors write, so a payload built with a null select still yields
        // five empty strings.
        context.enqueueWork(() -> {
            TorpedoSettingsState.accept(payload.torpedoHoldDepth, payload.torpedoDepth, payload.torpedoActivation);
            Select select = payload.select == null ? Select.none() : payload.select;
            SonarSelectInputState.accept(
                    select.first(), select.second(), select.normalKey(), select.advancedKey(), select.wirelessKey());
            SonarSettingsState.accept(payload.bound, payload.sonars);
        });
    }

    /**
     * Holds five selection strings that handleClient passes to SonarSelectInputState.accept in
     * field order. none() gives all empty strings and stands in for null in write and
     * handleClient.
     */
    public record Select(String first, String second, String normalKey, String advancedKey, String wirelessKey) {
        public static Select none() {
            return new Select("", "", "", "", "");
        }
    }

    /**
     * One sonar's settings as sent. subLevel may be null, and name is never null after decoding.
     */
    public record Entry(long pos, UUID subLevel, double range, double halfAngle, double elevationUp,
                        double elevationDown, boolean active, double hudX, double hudY, double hudScale, String name) {
    }
}
