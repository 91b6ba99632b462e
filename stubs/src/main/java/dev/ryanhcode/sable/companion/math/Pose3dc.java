// Stand-in for Sable's Pose3dc: the read-only view of a pose.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

public interface Pose3dc {
    Vec3 transformPosition(Vec3 v);

    Vec3 transformPositionInverse(Vec3 v);
}
