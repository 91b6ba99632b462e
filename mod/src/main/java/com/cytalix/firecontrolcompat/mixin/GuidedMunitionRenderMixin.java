/*
 * Makes a taken-over munition always pass the render check. At the head of
 * EntityRenderDispatcher.shouldRender, an entity that FireControlMunitions reports as taken over
 * gets true at once, unless NativeMissileMode reports it as mathematical. Every other entity falls
 * through to the vanilla test.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.FireControlMunitions;
import com.cytalix.firecontrolcompat.NativeMissileMode;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntityRenderDispatcher.class, priority = 1500)
public abstract class GuidedMunitionRenderMixin {

    /**
     * Force a taken-over munition visible so it is never culled by the frustum.
     * Mathematical missiles keep the vanilla decision.
     */
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$keepGuidedMunitionVisible(
            Entity entity, Frustum frustum, double camX, double camY, double camZ,
            CallbackInfoReturnable<Boolean> cir) {
        // The mathematical check runs first, so a mathematical missile keeps the vanilla result
        // even when it is also taken over.
        if (NativeMissileMode.mathematical(entity)) return;
        if (!FireControlMunitions.isTakenOver(entity)) return;
        // Setting the return value cancels shouldRender, so the frustum and camera position are
        // never consulted for this entity.
        cir.setReturnValue(true);
    }
}
