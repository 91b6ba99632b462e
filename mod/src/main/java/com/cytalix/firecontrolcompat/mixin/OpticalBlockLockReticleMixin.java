/*
 * Replaces the third-person aim HUD's optical markers with a block-lock reticle while a block lock
 * is being followed. The reticle is drawn only when OpticalLockFollowState reports a block lock
 * and ClientAimState shows an optical lock that is active and not searching. The lock's display
 * point is projected to the screen through LeadArrowRenderer, four corner brackets and a small
 * cross are filled around it, and the original marker rendering is then cancelled. In every other
 * case, including a failed projection, the method returns early and the original markers draw.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.client.ClientAimState;
import com.hooya.stabilizedturret.client.ThirdPersonAimHudRenderer;
import com.cytalix.firecontrolcompat.client.LeadArrowRenderer;
import com.cytalix.firecontrolcompat.client.OpticalLockFollowState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ThirdPersonAimHudRenderer.class)
public abstract class OpticalBlockLockReticleMixin {
    /**
     * Both colours are opaque ARGB values as GuiGraphics.fill expects.
     */
    private static final int BRACKET_COLOR = 0xFFFFB300;
    private static final int CROSS_COLOR = 0xFFFFFFFF;

    @Inject(method = "renderOpticalMarkers", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$blockLockReticle(GuiGraphics guiGraphics,
                                                           Minecraft minecraft,
                                                           int screenWidth,
                                                           int screenHeight,
                                                           float partialTick,
                                                           int cameraOffsetX,
                                                           int cameraOffsetY,
                                                           CallbackInfo ci) {
        if (!OpticalLockFollowState.isBlockLockActive()
            || !ClientAimState.isOpticalLockActive()
            || ClientAimState.isOpticalLockSearching()) {
            return;
        }

        int[] screen = LeadArrowRenderer.projectWorldPoint(
            minecraft,
            ClientAimState.getOpticalLockDisplayPoint(partialTick),
            screenWidth,
            screenHeight,
            partialTick
        );
        // A null projection returns without cancelling, so the original markers are drawn instead
        // of the reticle.
        if (screen == null) {
            return;
        }

        int x = screen[0];
        int y = screen[1];
        // half is the bracket box's half-size, so the box spans 24 px; arm is each bracket leg's
        // length and thickness its width.
        int half = 12;
        int arm = 6;
        int thickness = 2;

        // Each corner is two fills sharing the corner pixel: a horizontal leg and a vertical leg.
        // For a point at (100, 50), the top-left horizontal leg covers x 88 to 94 and y 38 to 40.
        guiGraphics.fill(x - half, y - half, x - half + arm, y - half + thickness, BRACKET_COLOR);
        guiGraphics.fill(x - half, y - half, x - half + thickness, y - half + arm, BRACKET_COLOR);
        guiGraphics.fill(x + half - arm, y - half, x + half, y - half + thickness, BRACKET_COLOR);
        guiGraphics.fill(x + half - thickness, y - half, x + half, y - half + arm, BRACKET_COLOR);
        guiGraphics.fill(x - half, y + half - thickness, x - half + arm, y + half, BRACKET_COLOR);
        guiGraphics.fill(x - half, y + half - arm, x - half + thickness, y + half, BRACKET_COLOR);
        guiGraphics.fill(x + half - arm, y + half - thickness, x + half, y + half, BRACKET_COLOR);
        guiGraphics.fill(x + half - thickness, y + half - arm, x + half, y + half, BRACKET_COLOR);

        // Two 2 px wide bars 10 px long, one vertical and one horizontal, centred on the projected
        // point.
        guiGraphics.fill(x - 1, y - 5, x + 1, y + 5, CROSS_COLOR);
        guiGraphics.fill(x - 5, y - 1, x + 5, y + 1, CROSS_COLOR);

        // Cancelling only after drawing keeps the original optical markers from rendering on top
        // of the reticle.
        ci.cancel();
    }
}
