/*
 * Intercepts BlockEntityType.create at its head so that Yuushya big-cannon barrel states receive a
 * YuushyaBigCannonBlockEntity instead of whatever the type would normally build.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.compat.yuushya.YuushyaBigCannonBlockEntity;
import com.cytalix.firecontrolcompat.compat.yuushya.YuushyaBigCannonCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** 创建 BlockEntity 时，若方块是 Yuushya 大炮炮管，则改为返回 {@link YuushyaBigCannonBlockEntity}。 */
@Mixin(BlockEntityType.class)
public abstract class BlockEntityTypeCreateMixin {
    @Inject(method = "create", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$modellingBarrelBlockEntity(BlockPos pos, BlockState state,
                                                              CallbackInfoReturnable<BlockEntity> cir) {
        // This runs for every block entity type's create call, so the swap depends only on the
        // block state, not on which type was asked.
        if (YuushyaBigCannonCompat.isBigCannonBarrel(state)) {
            // Setting a return value on the cancellable callback ends create here and skips the
            // type's own factory; other states fall through unchanged.
            cir.setReturnValue(new YuushyaBigCannonBlockEntity(pos, state));
        }
    }
}
