// Stand-in for Blaze3D's BufferBuilder: counts the vertices it is given.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private int vertices;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    /** The built mesh, or null when no vertex was given. */
    public MeshData build() {
        return vertices == 0 ? null : new MeshData();
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData();
    }
}
