// Stand-in for the fire-control mod's ClientMissileRenderer: its renderer of far missiles. The mod only looks for the
// class (client/CompatBvr), so it holds no members; nothing is drawn.
package com.hooya.stabilizedturret.content.missile.client;

public final class ClientMissileRenderer {
    private ClientMissileRenderer() {
    }
}
