// Stand-in for Minecraft's Camera: where the view is and which way it looks, up and left.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private Vec3 look = new Vec3(0, 0, 1);
    private Vec3 up = new Vec3(0, 1, 0);

    /** Puts the camera at position, looking along the rotation (degrees, as an entity's). */
    public void setup(Vec3 position, float xRot, float yRot) {
        this.position = position;
        this.look = Vec3.directionFromRotation(xRot, yRot);
        this.up = Vec3.directionFromRotation(xRot - 90.0F, yRot);
    }

    public Vec3 getPosition() { return position; }
    public Vector3f getLookVector() { return vector(look); }
    public Vector3f getUpVector() { return vector(up); }
    public Vector3f getLeftVector() { return vector(up.cross(look)); }

    private static Vector3f vector(Vec3 v) {
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }
}
