/*
 * Hooks a second launcher type. Interacting with it lets the bridge try to bind it to fire
 * control, and a launch that succeeds has the bridge mark the rounds it fired as steerable.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.VestalihyBridge;
import com.vestalihy.entity.MalytkaLauncherEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MalytkaLauncherEntity.class)
public abstract class VestalihyMalytkaLauncherMixin {
    /**
     * HEAD without cancelling means the launcher's normal interaction still runs after the bind
     * attempt.
     */
    @Inject(method = "interact", at = @At("HEAD"))
    private void firecontrolcompat$bindToFireControl(
        Player player,
        InteractionHand hand,
        CallbackInfoReturnable<InteractionResult> callbackInfo
    ) {
        VestalihyBridge.tryBindWithConnector(player, (MalytkaLauncherEntity) (Object) this);
    }

    @Inject(method = "launch", at = @At("RETURN"))
    private void firecontrolcompat$rememberFiredRound(CallbackInfoReturnable<Boolean> callbackInfo) {
        // Boolean.TRUE.equals treats a null return value as failure, so only a launch that
        // reported true marks any rounds.
        if (Boolean.TRUE.equals(callbackInfo.getReturnValue()))
            VestalihyBridge.markSteerableRounds((Entity) (Object) this);
    }
}
