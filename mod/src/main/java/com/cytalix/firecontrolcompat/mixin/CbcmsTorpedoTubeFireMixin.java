/*
 * Brackets the torpedo tube's fireShot. Before it runs, TorpedoDesignation is armed from the level
 * and contraption, and VisualCarrierMark from the controlling passenger. After it returns, both
 * are cleared, so whatever they hold is set only for the span of that one fireShot call.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cainiao1053.cbcmoreshells.cannon_control.contraption.MountedTorpedoTubeContraption;
import com.cytalix.firecontrolcompat.underwater.TorpedoDesignation;
import com.cytalix.firecontrolcompat.underwater.VisualCarrierMark;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

/** 鱼雷管开火钩子：HEAD 设置鱼雷指定目标与操作者标记，RETURN 清除。 */
@Mixin(MountedTorpedoTubeContraption.class)
public abstract class CbcmsTorpedoTubeFireMixin {

    @Inject(method = "fireShot", at = @At("HEAD"), require = 0)
    private void firecontrolcompat$layTheWire(ServerLevel level, PitchOrientedContraptionEntity poce, CallbackInfo ci) {
        try {
            TorpedoDesignation.arm(level, poce);
            VisualCarrierMark.arm(poce.getControllingPassenger());
        } catch (Throwable ignored) {}
    }

    @Inject(method = "fireShot", at = @At("RETURN"), require = 0)
    private void firecontrolcompat$dropTheWire(ServerLevel level, PitchOrientedContraptionEntity poce, CallbackInfo ci) {
        // The clears sit outside any try block, so they run even when arming threw and was
        // swallowed, leaving no stale state for the next shot.
        TorpedoDesignation.clear();
        VisualCarrierMark.clear();
    }
}
