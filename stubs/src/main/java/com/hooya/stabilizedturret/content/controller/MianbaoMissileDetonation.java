// Stand-in for the fire-control mod's MianbaoMissileDetonation: sets a pack missile's warhead off at a point (a blast
// there), and the missile is gone.
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MianbaoMissileDetonation {
    private MianbaoMissileDetonation() {
    }

    public static void detonate(Entity missile, Vec3 point) {
        if (missile == null || point == null || missile.level() == null || missile.level().isClientSide()) return;
        missile.level().explode(missile, point.x, point.y, point.z, 3.0F, Level.ExplosionInteraction.TNT);
        missile.discard();
    }
}
