// Stand-in for ShaoLib's ShaolibProjectiles: where ShaoLib projectiles are spawned, and the ones spawned so far (each
// with its id, kind, dimension and place). ShaoLib's own projectile simulation is not stood in for: a projectile stays
// where it was spawned.
package com.verr1.shaolib.api.projectile;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ShaolibProjectiles {
    private static final List<Projectile<?>> ACTIVE = new CopyOnWriteArrayList<>();

    private ShaolibProjectiles() {
    }

    public static ProjectileHandle<?> spawn(ServerLevel level, ProjectileType<?> type, Vec3 position, Vec3 velocity) {
        Projectile<?> projectile = new Projectile<>(UUID.randomUUID(), type, level.dimension(), position, velocity);
        ACTIVE.add(projectile);
        return projectile;
    }

    public static ProjectileHandle<?> spawn(ServerLevel level, ProjectileType<?> type, Vec3 position, Vec3 velocity,
                                            ProjectileSpawnInitializer<?> initializer) {
        return spawn(level, type, position, velocity);
    }

    /** The live projectiles. */
    public static List<Projectile<?>> active() {
        return List.copyOf(ACTIVE);
    }

    /** A spawned projectile. */
    public record Projectile<T>(UUID uuid, ProjectileType<T> type, ResourceKey<Level> dimension, Vec3 position,
                                Vec3 velocity) implements ProjectileHandle<T> {
        public boolean isAlive() {
            return ACTIVE.contains(this);
        }
    }
}
