// Stand-in for ShaoLib's ShaolibBlockHitResult: where a projectile struck, and whether it struck a body, not terrain.
package com.verr1.shaolib.api.raycast;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record ShaolibBlockHitResult(Vec3 location, BlockPos blockPos, boolean isBodyHit) {
}
