/*
 * Hooks both ShaolibProjectiles.spawn overloads at HEAD and sends each through one helper. On the
 * server side, that helper emits a SonicPulse gunfire event at the spawn position. Autocannon
 * marker projectile types are skipped. The pulse is emitted before spawn runs, whatever spawn then
 * returns. With require = 0, a missing overload does not abort loading, and any exception in the
 * helper is swallowed so spawning goes on.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.CbcAutocannonPayloads;
import com.cytalix.firecontrolcompat.SonicPulse;
import com.verr1.shaolib.api.projectile.ProjectileHandle;
import com.verr1.shaolib.api.projectile.ProjectileSpawnInitializer;
import com.verr1.shaolib.api.projectile.ProjectileType;
import com.verr1.shaolib.api.projectile.ShaolibProjectiles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Emits a gunfire sonic pulse whenever a projectile is spawned through
 * ShaolibProjectiles.
 */
@Mixin(ShaolibProjectiles.class)
public abstract class ShaolibProjectileSpawnSonicMixin {

    /**
     * Plain four-argument overload. Velocity plays no part in the pulse.
     */
    @Inject(method = "spawn(Lnet/minecraft/server/level/ServerLevel;Lcom/verr1/shaolib/api/projectile/ProjectileType;"
        + "Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)Lcom/verr1/shaolib/api/projectile/ProjectileHandle;",
        at = @At("HEAD"), require = 0)
    private static void firecontrolcompat$shot(ServerLevel level, ProjectileType<?> type, Vec3 position, Vec3 velocity,
                                               CallbackInfoReturnable<ProjectileHandle<?>> cir) {
        firecontrolcompat$gunfire(level, type, position);
    }

    /**
     * Overload with a spawn initializer, handled exactly like the plain one.
     */
    @Inject(method = "spawn(Lnet/minecraft/server/level/ServerLevel;Lcom/verr1/shaolib/api/projectile/ProjectileType;"
        + "Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lcom/verr1/shaolib/api/projectile/ProjectileSpawnInitializer;)"
        + "Lcom/verr1/shaolib/api/projectile/ProjectileHandle;",
        at = @At("HEAD"), require = 0)
    private static void firecontrolcompat$shotWithInitializer(ServerLevel level, ProjectileType<?> type,
                                                              Vec3 position, Vec3 velocity,
                                                              ProjectileSpawnInitializer<?> initializer,
                                                              CallbackInfoReturnable<ProjectileHandle<?>> cir) {
        firecontrolcompat$gunfire(level, type, position);
    }

    /**
     * Takes Level rather than ServerLevel so one check path serves both hooks.
     */
    private static void firecontrolcompat$gunfire(Level level, ProjectileType<?> type, Vec3 position) {
        try {
            // A null level, a client-side level or a missing position produces no pulse.
            if (level == null || level.isClientSide() || position == null) return;
            // Autocannon marker projectiles make no gunfire report.
            if (type != null && CbcAutocannonPayloads.markerId().equals(type.id())) return;
            // The pulse is placed at the spawn position, not along the flight path.
            SonicPulse.gunfire(level, position);
        } catch (Throwable ignored) {
        }
    }
}
