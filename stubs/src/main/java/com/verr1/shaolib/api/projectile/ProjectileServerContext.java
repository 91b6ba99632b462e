// Stand-in for ShaoLib's ProjectileServerContext: a projectile on the server and the level it flies in.
package com.verr1.shaolib.api.projectile;

import net.minecraft.server.level.ServerLevel;

public record ProjectileServerContext<T>(ServerLevel level, ProjectileHandle<T> projectile) {
}
