// Stand-in for the fire-control mod's MianbaoBallisticMissileCompat: the pose of ballistic missiles it flies remotely
// (none are here).
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

public final class MianbaoBallisticMissileCompat {
    private MianbaoBallisticMissileCompat() {
    }

    /** The render rotation of a remotely flown missile, or null when the entity draws from its own rotation. */
    public static Quaternionf remoteRenderRotation(Entity entity) {
        return null;
    }
}
