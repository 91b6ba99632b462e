/*
 * Extends the stabilizedturret aircraft compat helpers so that bomb and laser racks recognised by
 * BombRackCompat act as aircraft weapon racks. The rack, variant, weapon and missile checks step
 * in only when the original answer is false or null, so existing racks keep their own results.
 * fireOne is different: it is intercepted at its head for loaded bomb or laser racks and returns
 * BombRackCompat.fire instead. With require = 0, each injection is skipped rather than failing if
 * its target method is not found.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.cytalix.firecontrolcompat.BombRackCompat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MianbaoAircraftCompat.class)
public abstract class MianbaoBombRackAircraftCompatMixin {

    @Inject(method = "isRack", at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$bombRackIsRack(BlockState state, CallbackInfoReturnable<Boolean> cir) {
        // Runs at return and only upgrades a false result, so a block that is already a rack keeps
        // its original answer.
        if (!cir.getReturnValueZ() && BombRackCompat.isBombRack(state)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "isSameRackVariant", at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$bombRackStaysARack(ResourceLocation idA, ResourceLocation idB,
                                                             CallbackInfoReturnable<Boolean> cir) {
        // Both ids must be bomb-rack ids; a bomb rack paired with any other rack keeps the
        // original false.
        if (!cir.getReturnValueZ() && BombRackCompat.isBombRackId(idA) && BombRackCompat.isBombRackId(idB)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "weaponAt", at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$bombRackWeapon(Level level, BindingRef ref,
                                                         CallbackInfoReturnable<MianbaoAircraftCompat.WeaponType> cir) {
        // A non-null weapon type from the original method wins. The bomb check comes before the
        // laser check, so a rack that passes both is classed as AIR_TO_GROUND_DIRECT.
        if (cir.getReturnValue() != null) return;
        if (BombRackCompat.isLoadedBombRack(level, ref)) {
            cir.setReturnValue(MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT);
        } else if (BombRackCompat.isLoadedLaserRack(level, ref)) {
            cir.setReturnValue(MianbaoAircraftCompat.WeaponType.LASER_GUIDED);
        }
    }

    @Inject(method = "fireOne", at = @At("HEAD"), cancellable = true, require = 0)
    private static void firecontrolcompat$releaseBombRack(Level level, BindingRef ref,
                                                          MianbaoAircraftCompat.WeaponType weaponType,
                                                          CallbackInfoReturnable<Boolean> cir) {
        // A null ref, or a rack that is neither a loaded bomb rack nor a loaded laser rack, falls
        // through to the original fireOne. Otherwise weaponType is ignored, the original is
        // skipped, and the boolean from BombRackCompat.fire becomes the result.
        if (ref == null) return;
        if (BombRackCompat.isLoadedBombRack(level, ref) || BombRackCompat.isLoadedLaserRack(level, ref)) {
            cir.setReturnValue(BombRackCompat.fire(level, ref));
        }
    }

    @Inject(method = "isAirToGroundMissile", at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$bombIsGroundOrdnance(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // A true result stays true; otherwise any entity that BombRackCompat counts as a bomb is
        // also reported as an air-to-ground missile.
        if (cir.getReturnValueZ()) return;
        if (BombRackCompat.isBombEntity(entity)) {
            cir.setReturnValue(true);
        }
    }
}
