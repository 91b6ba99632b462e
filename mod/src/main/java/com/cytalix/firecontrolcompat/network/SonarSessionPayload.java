/*
 * Sends the client the sonar session shown in its HUD: an active flag, an optional locked position
 * with its contact kind, and up to six panels, each with its sector geometry, HUD placement, name
 * and detected marks. The writer caps the panel and mark counts and the reader clamps them again.
 * The client handler passes the decoded payload to the HUD state on the client thread. inactive()
 * builds the empty form, with no lock and no panels.
 */
package com.cytalix.firecontrolcompat.network;

import com.cytalix.firecontrolcompat.client.SonarHudState;
import com.cytalix.firecontrolcompat.sonar.SonarKind;
import com.cytalix.firecontrolcompat.sonar.SonarWeight;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SonarSessionPayload(
        boolean active,
        Vec3 lock,
        SonarKind lockKind,
        List<Panel> panels
) implements CustomPacketPayload {
    public static final Type<SonarSessionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "sonar_session"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SonarSessionPayload> STREAM_CODEC =
            StreamCodec.of(SonarSessionPayload::write, SonarSessionPayload::read);
    /**
     * Caps on what one packet carries: at most 6 panels, 32 marks in any panel and 128 marks
     * across all panels together.
     */
    public static final int MAX_PANELS = 6;
    public static final int MAX_MARKS_PER_PANEL = 32;
    public static final int MAX_MARKS_TOTAL = 128;

    /**
     * Null lock and null kind encode as a false flag and a -1 kind byte.
     */
    public static SonarSessionPayload inactive() {
        return new SonarSessionPayload(false, null, null, List.of());
    }

    private static void write(RegistryFriendlyByteBuf buf, SonarSessionPayload payload) {
        buf.writeBoolean(payload.active);
        Vec3 lock = payload.lock;
        buf.writeBoolean(lock != null);
        if (lock != null) {
            // The lock is sent as floats, so it arrives with float precision, while panel origins
            // and ranges below stay doubles.
            buf.writeFloat((float) lock.x);
            buf.writeFloat((float) lock.y);
            buf.writeFloat((float) lock.z);
        }
        // -1 means no kind. It is also sent when a kind exists but the lock is null, since a kind
        // without a position is dropped.
        buf.writeByte(lock == null || payload.lockKind == null ? -1 : payload.lockKind.ordinal());

        // Panels past the sixth are silently left out.
        int panelCount = Math.min(payload.panels.size(), MAX_PANELS);
        buf.writeVarInt(panelCount);
        int remainingMarks = MAX_MARKS_TOTAL;
        for (int i = 0; i < panelCount; i++) {
            Panel panel = payload.panels.get(i);
            buf.writeDouble(panel.origin.x);
            buf.writeDouble(panel.origin.y);
            buf.writeDouble(panel.origin.z);
            buf.writeFloat((float) panel.forward.x);
            buf.writeFloat((float) panel.forward.y);
            buf.writeFloat((float) panel.forward.z);
            buf.writeDouble(panel.range);
            buf.writeFloat((float) panel.halfAngle);
            buf.writeFloat((float) panel.elevationUp);
            buf.writeFloat((float) panel.elevationDown);
            buf.writeBoolean(panel.pinging);
            buf.writeFloat((float) panel.hudX);
            buf.writeFloat((float) panel.hudY);
            buf.writeFloat((float) panel.hudScale);
            // Panel names are limited to 32 characters, and null goes out as "".
            buf.writeUtf(panel.name == null ? "" : panel.name, 32);

            // Each panel takes the smaller of its own mark count, 32 and what is left of the 128
            // total. For example, six panels holding 40 marks each send 32, 32, 32, 32, 0 and 0.
            int markCount = Math.max(0, Math.min(panel.marks.size(), Math.min(MAX_MARKS_PER_PANEL, remainingMarks)));
            remainingMarks -= markCount;
            buf.writeVarInt(markCount);
            for (int j = 0; j < markCount; j++) {
                Mark mark = panel.marks.get(j);
                Vec3 position = mark.position;
                // Weight goes before kind on the wire, the reverse of the Mark record's field
                // order. Read keeps the same order.
                buf.writeByte(mark.weight.ordinal());
                buf.writeByte(mark.kind.ordinal());
                // writeByte keeps only the low 8 bits of echo.
                buf.writeByte(mark.echo);
                buf.writeFloat((float) position.x);
                buf.writeFloat((float) position.y);
                buf.writeFloat((float) position.z);
            }
        }
    }

    private static SonarSessionPayload read(RegistryFriendlyByteBuf buf) {
        boolean active = buf.readBoolean();
        Vec3 lock = buf.readBoolean()
                ? new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat())
                : null;
        // readByte is signed, so the -1 written for "no kind" comes back as -1 and becomes null
        // here, along with any ordinal outside SonarKind.
        int lockKindOrdinal = buf.readByte();
        SonarKind lockKind = lock == null || lockKindOrdinal < 0 || lockKindOrdinal >= SonarKind.values().length
                ? null
                : SonarKind.byOrdinal(lockKindOrdinal);

        // The reader clamps the counts again. It does not check the 128 total, which the writer
        // already enforces.
        int panelCount = Math.max(0, Math.min(buf.readVarInt(), MAX_PANELS));
        List<Panel> panels = new ArrayList<>(panelCount);
        for (int i = 0; i < panelCount; i++) {
            Vec3 origin = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            Vec3 forward = new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat());
            double range = buf.readDouble();
            double halfAngle = buf.readFloat();
            double elevationUp = buf.readFloat();
            double elevationDown = buf.readFloat();
            boolean pinging = buf.readBoolean();
            double hudX = buf.readFloat();
            double hudY = buf.readFloat();
            double hudScale = buf.readFloat();
            String name = buf.readUtf(32);
            int markCount = Math.max(0, Math.min(buf.readVarInt(), MAX_MARKS_PER_PANEL));
            List<Mark> marks = new ArrayList<>(markCount);
            for (int j = 0; j < markCount; j++) {
                SonarWeight weight = SonarWeight.byOrdinal(buf.readByte());
                SonarKind kind = SonarKind.byOrdinal(buf.readByte());
                // The echo byte is read signed and negatives are clamped to 0, so only values 0 to
                // 127 arrive unchanged.
                int echo = Math.max(0, buf.readByte());
                marks.add(new Mark(kind, weight, echo, new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat())));
            }
            panels.add(new Panel(origin, forward, range, halfAngle, elevationUp, elevationDown, pinging,
                    hudX, hudY, hudScale, name, marks));
        }
        return new SonarSessionPayload(active, lock, lockKind, panels);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, STREAM_CODEC, (payload, context) -> handleClient(payload, context));
    }

    public static void handleClient(SonarSessionPayload payload, IPayloadContext context) {
        // Runs on the client main thread, so the HUD state is only updated there.
        context.enqueueWork(() -> SonarHudState.accept(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * One sonar's sector and display data as the HUD receives it. Every value except origin and
     * range passes through a float on the wire.
     */
    public record Panel(
            Vec3 origin,
            Vec3 forward,
            double range,
            double halfAngle,
            double elevationUp,
            double elevationDown,
            boolean pinging,
            double hudX,
            double hudY,
            double hudScale,
            String name,
            List<Mark> marks
    ) {
    }

    /**
     * A single detected contact: its kind and weight, an echo count and its world position.
     */
    public record Mark(SonarKind kind, SonarWeight weight, int echo, Vec3 position) {
    }
}
