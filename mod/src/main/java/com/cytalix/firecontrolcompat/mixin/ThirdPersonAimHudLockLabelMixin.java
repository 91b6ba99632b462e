/*
 * Runs after the native optical markers are drawn. When an optical lock is active, it projects the
 * lock to screen coordinates through LockFrameHud, takes the lock point and its velocity from
 * LeadArrowRenderer, and draws the arrow there. Each missing piece ends the call quietly.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.client.ClientAimState;
import com.hooya.stabilizedturret.client.ThirdPersonAimHudRenderer;
import com.cytalix.firecontrolcompat.client.LeadArrowRenderer;
import com.cytalix.firecontrolcompat.client.LockFrameHud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 第三人称光学锁定激活时，在锁定点的屏幕位置画前置量箭头。
 * require=0：类/签名漂移则静默不应用。
 */
@Mixin(ThirdPersonAimHudRenderer.class)
public abstract class ThirdPersonAimHudLockLabelMixin {

    @Inject(method = "renderOpticalMarkers", at = @At("TAIL"), require = 0)
    private static void firecontrolcompat$drawLeadAtLock(
            GuiGraphics g, Minecraft mc, int screenWidth, int screenHeight, float partialTick,
            int cameraOffsetX, int cameraOffsetY, CallbackInfo ci) {
        try {
            if (!ClientAimState.isOpticalLockActive()) return;
            // Two-slot buffer filled by projectOpticalLock; slot 0 is passed as the screen x and
            // slot 1 as y.
            int[] xy = new int[2];
            if (!LockFrameHud.projectOpticalLock(mc, xy)) return;

            // Uses a fixed argument of 1.0 rather than the frame's partialTick.
            Vec3 lock = ClientAimState.getOpticalLockDisplayPoint(1.0f);
            if (lock == null) return;
            Vec3 velocity = LeadArrowRenderer.velocityFor(lock);
            if (velocity == null) return;
            // The arrow is timed with the timer's game-time partial tick, not the partialTick
            // parameter passed to this hook.
            LeadArrowRenderer.draw(
                    g, xy[0], xy[1], mc, mc.getTimer().getGameTimeDeltaPartialTick(true), lock, velocity);
        } catch (Throwable ignored) {
            // 纯装饰绘制：任何渲染异常都静默忽略。
        }
    }
}
