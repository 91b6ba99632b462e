// Stand-in for Minecraft's Camera: where the view is and which way it looks, up and left.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private final Vec3 position = Vec3.ZERO;
    private final Vec3 look = new Vec3(0, 0, 1);
    private final Vec3 up = new Vec3(0, 1, 0);

    public Vec3 getPosition() { return position; }
    public Vector3f getLookVector() { return vector(look); }
    public Vector3f getUpVector() { return vector(up); }
    public Vector3f getLeftVector() { return vector(up.cross(look)); }

    /** The turn that takes the view's forward (0, 0, -1) onto the look vector. */
    public Quaternionf rotation() { return new Quaternionf().rotationY((float) Math.PI); }

    private static Vector3f vector(Vec3 v) {
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }
}
