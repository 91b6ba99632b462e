/*
 * Before a HEAP medium-cannon projectile detonates, hands the projectile entity, its level and a
 * Vec3 copy of the detonation position to MetalJetTrigger.throwJet.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.MetalJetTrigger;

import net.minecraft.core.Position;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "riftyboi.cbcmodernwarfare.munitions.medium_cannon.heap.HEAPMediumcannonProjectile")
public abstract class MediumcannonHeatJetMixin {

    @Inject(method = "detonate", at = @At("HEAD"), require = 0)
    private void firecontrolcompat$throwMetalJet(final Position position, final CallbackInfo ci) {
        // Errors are swallowed so the original detonate still runs afterwards.
        try {
            final Entity self = (Entity) (Object) this;
            // A null position is passed on as null rather than converted, so throwJet must accept
            // a missing position.
            final Vec3 pos = position == null ? null : new Vec3(position.x(), position.y(), position.z());
            MetalJetTrigger.throwJet(self, self.level(), pos);
        } catch (final Throwable ignored) {
        }
    }
}
