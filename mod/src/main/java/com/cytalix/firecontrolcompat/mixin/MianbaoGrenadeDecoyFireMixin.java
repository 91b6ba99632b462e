/*
 * Lets TorpedoDecoyLauncher take over AntimangrenadeFireProcedure. When tryFire reports that it
 * handled the shot at the given position, the original procedure is cancelled; otherwise it runs
 * as usual.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.underwater.TorpedoDecoyLauncher;

import net.mcreator.myfirstmod.procedures.AntimangrenadeFireProcedure;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AntimangrenadeFireProcedure.class)
public abstract class MianbaoGrenadeDecoyFireMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$fireDecoy(LevelAccessor level, double x, double y, double z,
                                                    CallbackInfo ci) {
        // Because this runs at HEAD, a true result stops the original execute before any of it
        // runs.
        if (TorpedoDecoyLauncher.tryFire(level, x, y, z)) {
            ci.cancel();
        }
    }
}
