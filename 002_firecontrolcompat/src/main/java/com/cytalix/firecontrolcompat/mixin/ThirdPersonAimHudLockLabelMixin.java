/*
 * Keeps the optical-marker squares of the third-person aim HUD and, while an optical lock is
 * active, draws a lead indicator at the same screen position. The redirect replaces every call to
 * the square-drawing helper inside renderOpticalMarkers, and the invoker reaches that private
 * helper. The original square is drawn first. The indicator is then added only if there is a lock,
 * a display point and a velocity for that point.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.client.ClientAimState;
import com.hooya.stabilizedturret.client.ThirdPersonAimHudRenderer;
import com.cytalix.firecontrolcompat.client.LeadArrowRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ThirdPersonAimHudRenderer.class)
public abstract class ThirdPersonAimHudLockLabelMixin {
    @Invoker("drawConnectedSquare")
    private static void invokeDrawConnectedSquare(GuiGraphics guiGraphics, int x, int y, int size, int color) {
        // This body never runs, because Mixin replaces it with a direct call to the target class's
        // private static helper.
        throw new AbstractMethodError();
    }

    @Redirect(
        method = "renderOpticalMarkers",
        at = @At(
            value = "INVOKE",
            target = "Lcom/hooya/stabilizedturret/client/ThirdPersonAimHudRenderer;drawConnectedSquare(Lnet/minecraft/client/gui/GuiGraphics;IIII)V"
        )
    )
    private static void firecontrolcompat$lockSquareWithLabel(GuiGraphics guiGraphics, int x, int y, int size, int color) {
        // The square is drawn before any check, so the marker stays visible even when no lead
        // label follows.
        invokeDrawConnectedSquare(guiGraphics, x, y, size, color);
        Minecraft mc = Minecraft.getInstance();
        if (!ClientAimState.isOpticalLockActive()) {
            return;
        }

        Vec3 target = ClientAimState.getOpticalLockDisplayPoint(1.0F);
        if (target == null) {
            return;
        }

        Vec3 velocity = LeadArrowRenderer.velocityFor(target);
        if (velocity == null) {
            return;
        }

        // The indicator is anchored at the square's own x and y, so it sits on the marker, and it
        // is drawn with the current frame's partial tick from the game timer.
        LeadArrowRenderer.draw(guiGraphics, x, y, mc, mc.getTimer().getGameTimeDeltaPartialTick(true), target, velocity);
    }
}
