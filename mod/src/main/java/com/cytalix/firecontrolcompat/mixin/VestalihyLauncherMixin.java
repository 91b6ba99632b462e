/*
 * Exposes the launcher tube's own emptiness check, launch action and facing to the bridge through
 * the Launcher interface. Each time a player interacts with the tube, the bridge is also given a
 * chance to bind it to fire control.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.VestalihyBridge;
import com.vestalihy.entity.TubusEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TubusEntity.class)
public abstract class VestalihyLauncherMixin implements VestalihyBridge.Launcher {
    /**
     * These shadows give the interface methods direct access to the tube's own members.
     */
    @Shadow
    public abstract boolean isEmpty();

    @Shadow
    public abstract boolean launch();

    @Shadow
    public abstract Direction getFacing();

    @Override
    public boolean fccIsEmpty() {
        return isEmpty();
    }

    @Override
    public boolean fccLaunch() {
        return launch();
    }

    @Override
    public Vec3 fccDirection() {
        Direction facing = getFacing();
        // The facing's block normal becomes a unit axis vector, so north gives (0,0,-1). A missing
        // facing gives null rather than a vector.
        return facing == null ? null : Vec3.atLowerCornerOf(facing.getNormal());
    }

    /**
     * The hook is injected at HEAD without cancelling, so the tube's own interaction still runs
     * after the bind attempt.
     */
    @Inject(method = "interact", at = @At("HEAD"))
    private void firecontrolcompat$bindToFireControl(
        Player player,
        InteractionHand hand,
        CallbackInfoReturnable<InteractionResult> callbackInfo
    ) {
        VestalihyBridge.tryBindWithConnector(player, (TubusEntity) (Object) this);
    }
}
