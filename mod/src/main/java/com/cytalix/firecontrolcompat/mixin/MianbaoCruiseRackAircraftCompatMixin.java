/*
 * Makes the aircraft compat helpers treat cruise-missile racks recognised by
 * CruiseMissileRackCompat as weapon racks, in the same shape as the bomb-rack mixin on the same
 * class. The rack, variant and weapon checks only turn a false or null original result into a rack
 * answer. fireOne is intercepted at its head for cruise racks and returns
 * CruiseMissileRackCompat.fire at the bound position. Every injection uses require = 0, so a
 * missing target is skipped instead of failing.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.cytalix.firecontrolcompat.CruiseMissileRackCompat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MianbaoAircraftCompat.class)
public abstract class MianbaoCruiseRackAircraftCompatMixin {

    @Inject(method = "isRack", at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$cruiseRackIsRack(BlockState state, CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ() && CruiseMissileRackCompat.isCruiseRack(state)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "isSameRackVariant", at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$cruiseRackStaysARack(ResourceLocation idA, ResourceLocation idB,
                                                               CallbackInfoReturnable<Boolean> cir) {
        // Both ids must be cruise-rack ids; mixing a cruise rack with any other rack does not make
        // them the same variant here.
        if (!cir.getReturnValueZ() && CruiseMissileRackCompat.isRackId(idA) && CruiseMissileRackCompat.isRackId(idB)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "weaponAt", at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$cruiseRackWeapon(Level level, BindingRef ref,
                                                           CallbackInfoReturnable<MianbaoAircraftCompat.WeaponType> cir) {
        // Cruise racks are reported as AIR_TO_GROUND_DIRECT only when the original returned null.
        // If the bomb-rack injection on the same method also matches, whichever runs first sets
        // the type and the other sees a non-null value.
        if (cir.getReturnValue() == null && CruiseMissileRackCompat.isCruiseRack(level, ref)) {
            cir.setReturnValue(MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT);
        }
    }

    @Inject(method = "fireOne", at = @At("HEAD"), cancellable = true, require = 0)
    private static void firecontrolcompat$fireCruiseMissile(Level level, BindingRef ref,
                                                            MianbaoAircraftCompat.WeaponType weaponType,
                                                            CallbackInfoReturnable<Boolean> cir) {
        // Only the ref's position is passed to fire, while the bomb rack takes the whole ref. The
        // weaponType argument is ignored, and fire's boolean becomes the fireOne result.
        if (ref == null) return;
        if (CruiseMissileRackCompat.isCruiseRack(level, ref)) {
            cir.setReturnValue(CruiseMissileRackCompat.fire(level, ref.pos()));
        }
    }
}
