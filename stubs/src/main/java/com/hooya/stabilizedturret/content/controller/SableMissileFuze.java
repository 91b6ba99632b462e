// Stand-in for the fire-control mod's SableMissileFuze: whether a missile's path passed within range of the centre of
// mass of one of the given sub-levels.
package com.hooya.stabilizedturret.content.controller;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class SableMissileFuze {
    private SableMissileFuze() {
    }

    public static boolean anyCenterOfMassWithinRange(ServerLevel level, Collection<UUID> subLevels, Vec3 from, Vec3 to,
                                                     double range) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || subLevels == null || to == null) return false;
        Vec3 start = from == null ? to : from;
        for (UUID id : subLevels) {
            SubLevel body = container.getSubLevel(id);
            if (body == null || body.isRemoved() || body.boundingBox() == null) continue;
            Vec3 centre = body.boundingBox().toMojang().getCenter();
            Vec3 segment = to.subtract(start);
            double lengthSqr = segment.lengthSqr();
            double t = lengthSqr < 1.0E-9 ? 0.0 : Math.max(0.0, Math.min(1.0, centre.subtract(start).dot(segment) / lengthSqr));
            if (start.add(segment.scale(t)).distanceTo(centre) <= range) return true;
        }
        return false;
    }
}
