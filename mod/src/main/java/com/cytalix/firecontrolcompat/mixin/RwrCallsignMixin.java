/*
 * Replaces the RWR threat labels with call signs and merges labels that sit on the same mark. At
 * the start of renderRwr the static buffers are created once and both counters are reset. Each
 * drawScaledCenteredString call inside renderRwr is stored in parallel arrays instead of being
 * drawn. Its text is swapped for the call sign of the threat with the same draw index. When
 * renderRwr returns, labels whose positions fall within a few pixels of each other collapse into
 * one, drawn at the first one's position. Because all state is static, each frame relies on the
 * order start, collect, then draw.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.client.ClientRadarState;
import com.hooya.stabilizedturret.client.RadarHudRenderer;
import com.hooya.stabilizedturret.network.RadarSessionPayload;
import com.cytalix.firecontrolcompat.RadarNameState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Buffers the RWR threat labels drawn by renderRwr, replaces them with known
 * call signs where available, and draws a single label per cluster of
 * overlapping marks once renderRwr returns.
 */
@Mixin(RadarHudRenderer.class)
public abstract class RwrCallsignMixin {

    /**
     * Buffer capacity for one frame. Any label past it is drawn at once, so it takes no part in
     * clustering.
     */
    @Unique private static final int COMPAT_MAX_LABELS = 96;
    /**
     * Pixel tolerance on each axis. Labels at (100,50) and (103,54) count as one mark, while
     * (100,50) and (105,50) stay separate.
     */
    @Unique private static final int COMPAT_CLUSTER_RADIUS = 4;
    /**
     * Parallel arrays: slot i in every array describes one buffered label. They are allocated
     * lazily and reused across frames.
     */
    @Unique private static int[] firecontrolcompat$labelX;
    @Unique private static int[] firecontrolcompat$labelY;
    @Unique private static float[] firecontrolcompat$labelScale;
    @Unique private static int[] firecontrolcompat$labelColor;
    @Unique private static String[] firecontrolcompat$labelText;
    @Unique private static boolean[] firecontrolcompat$labelCallSign;
    @Unique private static boolean[] firecontrolcompat$labelDrawn;
    /**
     * Number of filled slots this frame, while rwrLabelIndex counts every redirected draw,
     * including overflow ones, and serves as the threat index.
     */
    @Unique private static int firecontrolcompat$labelCount;
    @Unique private static int firecontrolcompat$rwrLabelIndex;

    @Unique
    private static void firecontrolcompat$ensureLabelBuffers() {
        // labelX being non-null stands for all seven arrays, since they are assigned together.
        if (firecontrolcompat$labelX != null) return;
        firecontrolcompat$labelX = new int[COMPAT_MAX_LABELS];
        firecontrolcompat$labelY = new int[COMPAT_MAX_LABELS];
        firecontrolcompat$labelScale = new float[COMPAT_MAX_LABELS];
        firecontrolcompat$labelColor = new int[COMPAT_MAX_LABELS];
        firecontrolcompat$labelText = new String[COMPAT_MAX_LABELS];
        firecontrolcompat$labelCallSign = new boolean[COMPAT_MAX_LABELS];
        firecontrolcompat$labelDrawn = new boolean[COMPAT_MAX_LABELS];
    }

    // --- Original private label draw helper ---

    @Invoker("drawScaledCenteredString")
    private static void invokeDrawScaledCenteredString(GuiGraphics g, Minecraft mc, String text, int cx, int cy, float scale, int color) {
        // The Mixin invoker supplies the real body that reaches the renderer's private helper, so
        // this throw is not what runs once it is applied.
        throw new AbstractMethodError();
    }

    // --- RWR label stage ---

    @Inject(method = "renderRwr", at = @At("HEAD"))
    private static void firecontrolcompat$startRwrLabels(GuiGraphics g, Minecraft mc, CallbackInfo ci) {
        // Both counters restart at zero each frame, so slots and threat indices line up with this
        // frame's draws.
        firecontrolcompat$ensureLabelBuffers();
        firecontrolcompat$labelCount = 0;
        firecontrolcompat$rwrLabelIndex = 0;
    }

    @Redirect(
        method = "renderRwr",
        at = @At(value = "INVOKE",
                 target = "Lcom/hooya/stabilizedturret/client/RadarHudRenderer;drawScaledCenteredString(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/Minecraft;Ljava/lang/String;IIFI)V"))
    private static void firecontrolcompat$collectLabel(GuiGraphics g, Minecraft mc, String text,
                                                       int cx, int cy, float scale, int color) {
        // Labels are matched to threats by draw order, one label per threat.
        String callSign = firecontrolcompat$callSignAt(firecontrolcompat$rwrLabelIndex++);
        // When the buffer is full, the label is drawn straight away, still with its call sign if
        // one exists.
        int slot = firecontrolcompat$labelCount;
        if (slot < 0 || slot >= COMPAT_MAX_LABELS) {
            invokeDrawScaledCenteredString(g, mc, callSign.isEmpty() ? text : callSign, cx, cy, scale, color);
            return;
        }
        firecontrolcompat$labelX[slot] = cx;
        firecontrolcompat$labelY[slot] = cy;
        firecontrolcompat$labelScale[slot] = scale;
        firecontrolcompat$labelColor[slot] = color;
        // An empty result from callSignAt keeps the renderer's own text.
        firecontrolcompat$labelText[slot] = callSign.isEmpty() ? text : callSign;
        firecontrolcompat$labelCallSign[slot] = !callSign.isEmpty();
        // Slots are reused across frames, so the drawn flag has to be cleared here.
        firecontrolcompat$labelDrawn[slot] = false;
        firecontrolcompat$labelCount = slot + 1;
    }

    @Inject(method = "renderRwr", at = @At("RETURN"))
    private static void firecontrolcompat$drawRwrLabels(GuiGraphics g, Minecraft mc, CallbackInfo ci) {
        // Greedy clustering. Each undrawn label i absorbs every later label close to i itself, not
        // to each other. With x = 0, 4, 8 on one row, 0 absorbs 4, but 8 is drawn on its own.
        for (int i = 0; i < firecontrolcompat$labelCount; i++) {
            if (firecontrolcompat$labelDrawn[i]) continue;
            String text = firecontrolcompat$labelText[i];
            for (int j = i + 1; j < firecontrolcompat$labelCount; j++) {
                if (firecontrolcompat$labelDrawn[j] || !firecontrolcompat$sameMark(i, j)) continue;
                firecontrolcompat$labelDrawn[j] = true;
                // A call sign wins over a default label on overlapping marks.
                if (!firecontrolcompat$labelCallSign[i] && firecontrolcompat$labelCallSign[j]) {
                    // When i has no call sign, each matching call-sign label overwrites text, so
                    // the last one found wins.
                    text = firecontrolcompat$labelText[j];
                }
            }
            firecontrolcompat$labelDrawn[i] = true;
            invokeDrawScaledCenteredString(g, mc, text,
                firecontrolcompat$labelX[i], firecontrolcompat$labelY[i],
                firecontrolcompat$labelScale[i], firecontrolcompat$labelColor[i]);
        }
        // Clearing the count keeps a later renderRwr from redrawing stale slots.
        firecontrolcompat$labelCount = 0;
    }

    @Unique
    private static boolean firecontrolcompat$sameMark(int left, int right) {
        return Math.abs(firecontrolcompat$labelX[left] - firecontrolcompat$labelX[right]) <= COMPAT_CLUSTER_RADIUS
            && Math.abs(firecontrolcompat$labelY[left] - firecontrolcompat$labelY[right]) <= COMPAT_CLUSTER_RADIUS;
    }

    @Unique
    private static String firecontrolcompat$callSignAt(int index) {
        // The index follows the order of getThreats, and an index outside the list yields no call
        // sign.
        List<ClientRadarState.Threat> threats = ClientRadarState.getThreats();
        if (index < 0 || index >= threats.size()) return "";
        ClientRadarState.Threat threat = threats.get(index);
        // Missiles get no call sign.
        if (threat.type() == RadarSessionPayload.ThreatType.MSL) return "";
        return RadarNameState.threatName(threat.id());
    }
}
