/*
 * Adds text labels to the radar HUD's target frames by redirecting both frame-drawing calls in
 * renderWorldFrames. The connected-square call draws a corner frame and a connected frame 4
 * larger, with the locked target's ground label below them. The corner-square call draws its frame
 * and, in aircraft mode only, a type label for the selected or locked contact. Label text comes
 * from LockLabelText, and nothing is drawn when it returns null.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.client.ClientRadarState;
import com.hooya.stabilizedturret.client.RadarHudRenderer;
import com.cytalix.firecontrolcompat.client.LockLabelText;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Adds lock labels beneath the frames drawn in renderWorldFrames by redirecting its
// drawConnectedSquare and drawCornerSquare calls.
@Mixin(RadarHudRenderer.class)
public abstract class RadarHudLockLabelMixin {
    /**
     * Mixin supplies the bodies of static invokers, so the throw is reached only if the invoker
     * was not applied.
     */
    @Invoker("drawConnectedSquare")
    private static void invokeDrawConnectedSquare(GuiGraphics graphics, int x, int y, int radius) {
        throw new AbstractMethodError();
    }

    @Invoker("drawCornerSquare")
    private static void invokeDrawCornerSquare(GuiGraphics graphics, int x, int y, int radius) {
        throw new AbstractMethodError();
    }

    @Redirect(method = "renderWorldFrames",
        at = @At(value = "INVOKE",
            target = "Lcom/hooya/stabilizedturret/client/RadarHudRenderer;drawConnectedSquare(Lnet/minecraft/client/gui/GuiGraphics;III)V"))
    private static void firecontrolcompat$connectedSquareWithLabel(GuiGraphics graphics, int x, int y, int radius) {
        // Corner frame plus an enlarged connected frame, labelled with the locked target.
        invokeDrawCornerSquare(graphics, x, y, radius);
        // The connected frame is drawn 4 units further out than the corner frame. The label below
        // uses the same enlarged radius so it clears the outer frame.
        invokeDrawConnectedSquare(graphics, x, y, radius + 4);
        firecontrolcompat$drawGroundLockLabel(graphics, ClientRadarState.getLockedTarget(), x, y, radius + 4);
    }

    @Redirect(method = "renderWorldFrames",
        at = @At(value = "INVOKE",
            target = "Lcom/hooya/stabilizedturret/client/RadarHudRenderer;drawCornerSquare(Lnet/minecraft/client/gui/GuiGraphics;III)V"))
    private static void firecontrolcompat$cornerSquareWithLabel(GuiGraphics graphics, int x, int y, int radius) {
        invokeDrawCornerSquare(graphics, x, y, radius);
        // Outside aircraft mode the corner frame is drawn without a label.
        if (ClientRadarState.isAircraftMode()) {
            firecontrolcompat$drawTypeLabel(graphics, firecontrolcompat$aircraftBoxTarget(), x, y, radius);
        }
    }

    // The selected target if it is among the current contacts, else the locked target if it
    // is, else null.
    @Unique
    private static UUID firecontrolcompat$aircraftBoxTarget() {
        // The selected target is preferred, but only while it is still among the current contacts.
        // Otherwise the locked target is used under the same check. An empty contact list
        // therefore always yields null.
        UUID id = ClientRadarState.getSelectedTarget();
        for (ClientRadarState.Contact contact : ClientRadarState.getContacts()) {
            if (id != null && contact.id().equals(id)) {
                return id;
            }
        }
        id = ClientRadarState.getLockedTarget();
        for (ClientRadarState.Contact contact : ClientRadarState.getContacts()) {
            if (id != null && contact.id().equals(id)) {
                return id;
            }
        }
        return null;
    }

    // Air mode: draws the target's type label centred beneath the frame.
    @Unique
    private static void firecontrolcompat$drawTypeLabel(GuiGraphics graphics, UUID boxId, int centerX, int centerY, int radius) {
        Component text = LockLabelText.component(boxId);
        if (text == null) {
            return;
        }
        // The text is centred 12 units below the frame's lower edge, in the ARGB colour both label
        // methods share.
        graphics.drawCenteredString(
            net.minecraft.client.Minecraft.getInstance().font,
            text,
            centerX,
            centerY + radius + 12,
            0xEE00FF22);
    }

    // Ground mode: draws the locked target's label centred beneath the frame.
    @Unique
    private static void firecontrolcompat$drawGroundLockLabel(GuiGraphics graphics, UUID lockedId, int centerX, int centerY, int radius) {
        // Uses the ground-lock wording of LockLabelText instead of the type label used in aircraft
        // mode.
        Component text = LockLabelText.groundLockComponent(lockedId);
        if (text == null) {
            return;
        }
        graphics.drawCenteredString(
            net.minecraft.client.Minecraft.getInstance().font,
            text,
            centerX,
            centerY + radius + 12,
            0xEE00FF22);
    }
}
