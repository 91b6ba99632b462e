// Stand-in for Sable's Pose3d: a sub-level's position and orientation in its parent level.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();

    public Vector3d position() { return position; }
    public Quaterniond orientation() { return orientation; }

    public Vector3d transformPosition(Vector3d v) {
        return orientation.transform(v).add(position);
    }

    public Vector3d transformPositionInverse(Vector3d v) {
        return orientation.transformInverse(v.sub(position));
    }

    public Vector3d transformNormal(Vector3d v) {
        return orientation.transform(v);
    }

    public Vector3d transformNormalInverse(Vector3d v) {
        return orientation.transformInverse(v);
    }

    @Override public Vec3 transformPosition(Vec3 v) { return of(transformPosition(vec(v))); }
    @Override public Vec3 transformPositionInverse(Vec3 v) { return of(transformPositionInverse(vec(v))); }
    public Vec3 transformNormal(Vec3 v) { return of(transformNormal(vec(v))); }
    public Vec3 transformNormalInverse(Vec3 v) { return of(transformNormalInverse(vec(v))); }

    private static Vector3d vec(Vec3 v) { return new Vector3d(v.x, v.y, v.z); }
    private static Vec3 of(Vector3d v) { return new Vec3(v.x, v.y, v.z); }
}
