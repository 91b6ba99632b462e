// Stand-in for the fire-control mod's RwrThreat: one threat on the radar-warning receiver.
package com.hooya.stabilizedturret.content.controller;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record RwrThreat(UUID id, Type type, Vec3 position) {
    public enum Type { RADAR, MSL }
}
