package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.missile.MathLocks;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When vanilla's UUID lookup finds nothing, falls back to {@link MathLocks} so a
 * locked mathematical missile can still be resolved by its UUID.
 */
@Mixin(ServerLevel.class)
public abstract class MathEntityLookupMixin {

    /**
     * Cancellable at RETURN so that a null vanilla result can be replaced.
     */
    @Inject(
            method = "getEntity(Ljava/util/UUID;)Lnet/minecraft/world/entity/Entity;",
            at = @At("RETURN"),
            cancellable = true,
            require = 0)
    private void firecontrolcompat$getMathMissile(final UUID id,
                                                  final CallbackInfoReturnable<Entity> cir) {
        try {
            // Vanilla found it — never reach our lookup.
            if (cir.getReturnValue() != null) return;
            // A null id keeps vanilla's null.
            if (id == null) return;
            // Cheap presence guard while no mathematical lock is active.
            if (!MathLocks.anyActive()) return;
            // The cast is valid because this mixin is applied to ServerLevel.
            final Entity e = MathLocks.resolve((ServerLevel) (Object) this, id);
            // Only a hit replaces the result, so an unresolved lock still leaves null.
            if (e != null) cir.setReturnValue(e);
        } catch (Throwable ignored) {
            // A failed lookup must lose a capability, never the tick.
        }
    }
}
