// Stand-in for Blaze3D's MeshData: built vertices (nothing is uploaded).
package com.mojang.blaze3d.vertex;

public final class MeshData {
    MeshData() {
    }
}
