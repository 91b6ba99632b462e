// Stand-in for ShaoLib's ProjectileType: a registered kind of ShaoLib projectile, named by its id.
package com.verr1.shaolib.api.projectile;

import net.minecraft.resources.ResourceLocation;

public class ProjectileType<T> {
    private final ResourceLocation id;

    public ProjectileType(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id;
    }
}
