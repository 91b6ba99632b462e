// Stand-in for ShaoLib's ProjectileSpawnInitializer: a hook that sets up a projectile as it spawns.
package com.verr1.shaolib.api.projectile;

public interface ProjectileSpawnInitializer<T> {
}
