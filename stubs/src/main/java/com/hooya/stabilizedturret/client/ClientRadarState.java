// Stand-in for the fire-control mod's ClientRadarState: the radar contacts the client was last sent.
package com.hooya.stabilizedturret.client;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.AABB;

public final class ClientRadarState {
    private ClientRadarState() {
    }

    private static volatile List<Contact> contacts = List.of();
    private static volatile List<Threat> threats = List.of();
    private static volatile UUID lockedTarget;
    private static volatile UUID selectedTarget;
    private static volatile boolean aircraftMode;

    public static List<Contact> getContacts() { return contacts; }
    public static List<Threat> getThreats() { return threats; }
    public static UUID getLockedTarget() { return lockedTarget; }
    public static UUID getSelectedTarget() { return selectedTarget; }
    public static boolean isAircraftMode() { return aircraftMode; }

    /** The server's threats and lock reach the client. */
    public static void setThreats(List<Threat> list) { threats = List.copyOf(list); }
    public static void setTargets(UUID locked, UUID selected) { lockedTarget = locked; selectedTarget = selected; }

    /** The server's radar picture reaches the client. */
    public static void setContacts(List<Contact> list) { contacts = List.copyOf(list); }

    /** One contact: the structure or entity id and its box. */
    public record Contact(UUID id, AABB bounds) {
        public net.minecraft.world.phys.Vec3 center() {
            return bounds.getCenter();
        }
    }

    /** One threat on the receiver. */
    public record Threat(UUID id, com.hooya.stabilizedturret.network.RadarSessionPayload.ThreatType type) {
    }
}
