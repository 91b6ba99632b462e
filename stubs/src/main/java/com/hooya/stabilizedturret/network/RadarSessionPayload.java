// Stand-in for the fire-control mod's radar session payload: only its threat kinds are named here.
package com.hooya.stabilizedturret.network;

public final class RadarSessionPayload {
    private RadarSessionPayload() {
    }

    public enum ThreatType { RADAR, MSL }
}
