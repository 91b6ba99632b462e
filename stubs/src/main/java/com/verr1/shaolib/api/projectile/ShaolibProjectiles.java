// Stand-in for ShaoLib's ShaolibProjectiles: where ShaoLib projectiles are spawned (the mod only hooks its spawn methods).
package com.verr1.shaolib.api.projectile;

public final class ShaolibProjectiles {
    private ShaolibProjectiles() {
    }
}
