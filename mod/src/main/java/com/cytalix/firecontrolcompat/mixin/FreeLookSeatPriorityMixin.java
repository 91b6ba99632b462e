/*
 * Lets the stabilizer controller report free-look as held only for players that SeatPriority
 * allows to steer.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.SeatPriority;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StabilizerControllerBlockEntity.class)
public abstract class FreeLookSeatPriorityMixin {

    @Inject(method = "isFreeLookHeld", at = @At("RETURN"), cancellable = true)
    private void firecontrolcompat$reliefPostCannotFreeLook(ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        // A false result is left as it is, and a true one can only be turned false when maySteer
        // refuses the player, so this injection never grants free-look.
        if (!cir.getReturnValueZ()) return;

        // 没有操纵权的玩家不允许自由视角
        if (!SeatPriority.maySteer(player)) {
            cir.setReturnValue(false);
        }
    }
}
