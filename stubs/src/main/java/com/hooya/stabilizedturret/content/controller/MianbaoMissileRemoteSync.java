// Stand-in for the fire-control mod's MianbaoMissileRemoteSync: sends a missile's state to far players; here it asks for
// the entity's motion to be sent.
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.world.entity.Entity;

public final class MianbaoMissileRemoteSync {
    private MianbaoMissileRemoteSync() {
    }

    public static void broadcast(Entity missile) {
        if (missile != null) missile.hasImpulse = true;
    }
}
