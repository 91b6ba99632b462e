/*
 * Hooks the stabilizer controller's item use. When the held stack is a vestalihy optics connector,
 * VestalihyBridge records the controller position for that player and stack, and the controller's
 * own item handling is skipped. Any other stack reaches the original method untouched.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlock;
import com.cytalix.firecontrolcompat.VestalihyBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** 手持 vestalihy 光学连接器点控制器：记住该控制器，并拦下原本的交互。 */
@Mixin(StabilizerControllerBlock.class)
public abstract class ConnectorControllerMemoryMixin {

    /** 非光学连接器不拦截；是则记录控制器位置并直接返回成功。 */
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$rememberController(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                      Player player, InteractionHand hand, BlockHitResult hit,
                                                      CallbackInfoReturnable<ItemInteractionResult> cir) {
        if (!VestalihyBridge.isOpticsConnector(stack)) return;
        // No side check comes before this, so the controller is remembered on the client and the
        // server alike.
        VestalihyBridge.rememberController(player, level, stack, pos);
        // sidedSuccess yields SUCCESS on the client and CONSUME on the server; either way setting
        // it cancels the original useItemOn.
        cir.setReturnValue(ItemInteractionResult.sidedSuccess(level.isClientSide));
    }
}
