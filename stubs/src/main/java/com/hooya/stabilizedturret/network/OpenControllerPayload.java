// Stand-in for the fire-control mod's payload that opens a controller's screen.
package com.hooya.stabilizedturret.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public record OpenControllerPayload(BlockPos pos, UUID controllerSubLevelId) {
}
