/*
 * Makes isOrdinaryType also return true for the entity types that CompatBvr reports as BVR rounds.
 * A true result is left as it is, and so is any result when CompatBvr is unavailable.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.OrdinaryAirDefenseGuidance;
import com.cytalix.firecontrolcompat.client.CompatBvr;

import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 让 isOrdinaryType 对本 mod 的超视距弹种也返回 true；原结果已为 true
 * 或 CompatBvr 不可用时不做改动。
 */
@Mixin(OrdinaryAirDefenseGuidance.class)
public abstract class OrdinaryAaBvrMixin {

    @Inject(
        method = "isOrdinaryType",
        at = @At("RETURN"),
        cancellable = true,
        require = 0
    )
    private static void firecontrolcompat$broadcastOurRounds(
        EntityType<?> entityType,
        CallbackInfoReturnable<Boolean> cir) {
        // Any exception from CompatBvr is swallowed, so the original result stands.
        try {
            if (Boolean.TRUE.equals(cir.getReturnValue())) return;
            if (!CompatBvr.available()) return;
            if (CompatBvr.isBvrRound(entityType)) {
                cir.setReturnValue(true);
            }
        } catch (Throwable ignored) {
            // never break the original check
        }
    }
}
