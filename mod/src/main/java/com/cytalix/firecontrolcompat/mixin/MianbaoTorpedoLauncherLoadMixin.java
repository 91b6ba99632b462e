/*
 * Intercepts the torpedo launcher reload procedure at its head and passes the level, coordinates,
 * block state and acting entity to AcousticTorpedoMianbaoTube.tryLoad, so loading an acoustic
 * torpedo is attempted before the original reload.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.underwater.AcousticTorpedoMianbaoTube;

import net.mcreator.myfirstmod.procedures.Torpedo_launcher_reloadProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tries to load an acoustic torpedo first; skips the original reload when that succeeds. */
@Mixin(Torpedo_launcher_reloadProcedure.class)
public abstract class MianbaoTorpedoLauncherLoadMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$loadAcousticTorpedo(LevelAccessor level, double x, double y, double z,
        BlockState state, Entity player, CallbackInfo info) {
        // A true result cancels execute so the original reload is skipped; false leaves the
        // original reload to run unchanged.
        if (AcousticTorpedoMianbaoTube.tryLoad(level, x, y, z, state, player)) {
            info.cancel();
        }
    }
}
