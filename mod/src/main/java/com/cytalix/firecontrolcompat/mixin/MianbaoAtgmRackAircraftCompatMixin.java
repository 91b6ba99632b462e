/*
 * Extends the stabilized-turret aircraft checks so AtgmAirRack racks count as aircraft weapon
 * racks and, when AtgmAirRack.carriesIrAtgm holds, report the AIR_TO_GROUND_DIRECT weapon type.
 * Each hook runs at RETURN and only replaces a negative result (false or null), so racks the
 * original already handles keep their behaviour.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.cytalix.firecontrolcompat.AtgmAirRack;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MianbaoAircraftCompat.class)
public abstract class MianbaoAtgmRackAircraftCompatMixin {

    @Inject(method = "isRack", at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$atgmRackIsRack(final BlockState state,
            final CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ() && AtgmAirRack.isAirAtgmRack(state)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "isSameRackVariant", at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$atgmRackStaysARack(final ResourceLocation actual,
            final ResourceLocation expected, final CallbackInfoReturnable<Boolean> cir) {
        // Both ids must be air ATGM rack ids, so a variant check between such a rack and any other
        // rack keeps the original answer.
        if (!cir.getReturnValueZ() && AtgmAirRack.isAirAtgmRackId(actual) && AtgmAirRack.isAirAtgmRackId(expected)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "weaponAt", at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$atgmRackWeapon(final Level level,
            final BindingRef ref,
            final CallbackInfoReturnable<MianbaoAircraftCompat.WeaponType> cir) {
        try {
            // A weapon type already chosen by the original is left as it is, as is the result when
            // level or ref is missing; errors are swallowed so the original result stands.
            if (cir.getReturnValue() != null || level == null || ref == null) {
                return;
            }
            if (AtgmAirRack.isAirAtgmRack(level, ref.pos()) && AtgmAirRack.carriesIrAtgm(level, ref.pos())) {
                cir.setReturnValue(MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT);
            }
        } catch (final Throwable ignored) {
        }
    }
}
