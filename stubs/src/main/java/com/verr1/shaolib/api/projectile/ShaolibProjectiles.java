// Stand-in for ShaoLib's ShaolibProjectiles: where ShaoLib projectiles are spawned; ShaoLib's own projectile
// simulation is not stood in for, so a spawn only hands back a handle.
package com.verr1.shaolib.api.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class ShaolibProjectiles {
    private ShaolibProjectiles() {
    }

    public static ProjectileHandle<?> spawn(ServerLevel level, ProjectileType<?> type, Vec3 position, Vec3 velocity) {
        return handle(type, velocity);
    }

    public static ProjectileHandle<?> spawn(ServerLevel level, ProjectileType<?> type, Vec3 position, Vec3 velocity,
                                            ProjectileSpawnInitializer<?> initializer) {
        return spawn(level, type, position, velocity);
    }

    private static <T> ProjectileHandle<T> handle(ProjectileType<T> type, Vec3 velocity) {
        return new ProjectileHandle<>() {
            @Override
            public ProjectileType<T> type() {
                return type;
            }

            @Override
            public Vec3 velocity() {
                return velocity;
            }
        };
    }
}
