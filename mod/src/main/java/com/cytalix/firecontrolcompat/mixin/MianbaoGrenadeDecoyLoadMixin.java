/*
 * Lets TorpedoDecoyLauncher intercept AntimangrenadechangeProcedure: tryLoad receives the position
 * and the acting entity, and a true result cancels the original procedure.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.underwater.TorpedoDecoyLauncher;

import net.mcreator.myfirstmod.procedures.AntimangrenadechangeProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AntimangrenadechangeProcedure.class)
public abstract class MianbaoGrenadeDecoyLoadMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$loadDecoy(LevelAccessor level, double x, double y, double z,
                                                    Entity entity, CallbackInfo ci) {
        // A false result from tryLoad leaves the original execute to run normally, so only the
        // loads the launcher claims are diverted.
        if (TorpedoDecoyLauncher.tryLoad(level, x, y, z, entity)) {
            ci.cancel();
        }
    }
}
