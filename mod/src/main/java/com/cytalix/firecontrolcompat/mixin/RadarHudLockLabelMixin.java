/*
 * After the native radar HUD draws its world frames, draws the lock label from LockFrameHud on
 * top, passing the GUI-scaled screen height for placement.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.client.RadarHudRenderer;
import com.cytalix.firecontrolcompat.client.LockFrameHud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RadarHudRenderer.class)
public abstract class RadarHudLockLabelMixin {

    /**
     * TAIL placement layers the label over the native frames; require = 0 lets loading continue if
     * the method is not found.
     */
    @Inject(method = "renderWorldFrames", at = @At("TAIL"), require = 0)
    private static void firecontrolcompat$drawCategoryAboveFrame(
            GuiGraphics g, Minecraft mc, float partialTick, CallbackInfo ci) {
        LockFrameHud.drawRadarLabel(g, mc, mc.getWindow().getGuiScaledHeight());
    }
}
