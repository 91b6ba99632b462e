/*
 * Forces the client's entity render dispatcher to draw any entity that FireControlMunitions
 * reports as taken over, whatever the frustum test would decide. The check runs at the head of
 * shouldRender, so every other entity falls through to the normal culling.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.FireControlMunitions;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntityRenderDispatcher.class, priority = 1500)
public abstract class GuidedMunitionRenderMixin {

    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$keepGuidedMunitionVisible(Entity entity, Frustum frustum,
                                                             double camX, double camY, double camZ,
                                                             CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value on a cancellable head injection returns true at once and skips
        // the frustum test; a false check leaves the original method to run.
        if (FireControlMunitions.isTakenOver(entity)) {
            cir.setReturnValue(true);
        }
    }
}
