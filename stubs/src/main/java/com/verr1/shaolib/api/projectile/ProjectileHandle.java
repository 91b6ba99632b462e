// Stand-in for ShaoLib's ProjectileHandle: what spawning a ShaoLib projectile returns.
package com.verr1.shaolib.api.projectile;

import net.minecraft.world.phys.Vec3;

public interface ProjectileHandle<T> {
    ProjectileType<T> type();

    Vec3 velocity();
}
