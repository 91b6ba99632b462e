/*
 * Intercepts the torpedo launcher fire procedure at its head and passes the same level,
 * coordinates and block state to AcousticTorpedoMianbaoTube.tryFire, so an acoustic torpedo gets
 * the first chance to fire before the original procedure does.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.underwater.AcousticTorpedoMianbaoTube;

import net.mcreator.myfirstmod.procedures.Torpedo_launcher_fireProcedure;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tries to fire an acoustic torpedo first; skips the original procedure when that succeeds. */
@Mixin(Torpedo_launcher_fireProcedure.class)
public abstract class MianbaoTorpedoLauncherFireMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$fireAcousticTorpedo(LevelAccessor level, double x, double y, double z,
        BlockState state, CallbackInfo info) {
        // A true result cancels execute and the original firing never runs; false lets the
        // original procedure fire normally with the same arguments.
        if (AcousticTorpedoMianbaoTube.tryFire(level, x, y, z, state)) {
            info.cancel();
        }
    }
}
