// Stand-in for the fire-control mod's VirtualMissile: a missile that exists only as numbers, its id and positions.
package com.hooya.stabilizedturret.content.missile;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record VirtualMissile(UUID id, Vec3 position, Vec3 previousPosition) {
}
