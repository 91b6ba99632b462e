// Stand-in for Create's StructureTransform: the rotation and mirroring applied to a contraption's blocks.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructureTransform {
    public Direction.Axis rotationAxis;
    public Rotation rotation;
    public Mirror mirror;

    public StructureTransform(Direction.Axis rotationAxis, Rotation rotation, Mirror mirror) {
        this.rotationAxis = rotationAxis;
        this.rotation = rotation;
        this.mirror = mirror;
    }

    /** The axis after the rotation: a quarter turn swaps the two axes across the rotation axis. */
    public Direction.Axis rotateAxis(Direction.Axis axis) {
        if (rotationAxis == null || axis == rotationAxis
                || (rotation != Rotation.CLOCKWISE_90 && rotation != Rotation.COUNTERCLOCKWISE_90)) {
            return axis;
        }
        for (Direction.Axis other : Direction.Axis.values()) {
            if (other != axis && other != rotationAxis) return other;
        }
        return axis;
    }
}
