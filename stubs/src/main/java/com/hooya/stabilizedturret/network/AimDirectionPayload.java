// Stand-in for the fire-control mod's aim-direction payload (a gunner's aim sent to the server; a mixin target).
package com.hooya.stabilizedturret.network;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record AimDirectionPayload(BlockPos pos, Vec3 direction) {
}
