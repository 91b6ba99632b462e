package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.network.SonarSessionPayload;
import com.cytalix.firecontrolcompat.sonar.SonarKind;
import com.cytalix.firecontrolcompat.sonar.SonarWeight;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Client-side copy of the sonar session the server pushed. */
public final class SonarHudState {
    /** One contact on the panel's plot: its kind, weight, echo size and world position. */
    public record Mark(SonarKind kind, SonarWeight weight, int echo, Vec3 position) {
    }

    /** One sonar panel: its beam geometry, HUD placement and the contacts it produced. */
    public record Panel(Vec3 origin, Vec3 forward, double range, double halfAngle,
                        double elevationUp, double elevationDown, boolean pinging,
                        double hudX, double hudY, double hudScale, String name, List<Mark> marks) {
    }

    /**
     * All fields are written only by accept() and clear().
     */
    private static boolean active;
    private static List<Panel> panels = List.of();
    /** The precise lock point, or {@code null} when precise lock is off. */
    private static Vec3 lock;
    /** What a precise lock is locked to; {@code null} when precise lock is off. */
    private static SonarKind lockKind;

    private SonarHudState() {
    }

    /** Replaces the stored session with the pushed one. */
    public static void accept(SonarSessionPayload payload) {
        active = payload.active();
        lock = payload.lock();
        lockKind = payload.lockKind();
        // A new list replaces the old one in a single assignment; a list handed out earlier by
        // panels() is not modified by this method.
        List<Panel> next = new ArrayList<>(payload.panels().size());
        for (SonarSessionPayload.Panel panel : payload.panels()) {
            List<Mark> marks = new ArrayList<>(panel.marks().size());
            for (SonarSessionPayload.Mark mark : panel.marks()) {
                marks.add(new Mark(mark.kind(), mark.weight(), mark.echo(), mark.position()));
            }
            // Range and half-angle are floored at 1 and elevations at 0. HUD position and scale
            // pass through unchanged and are clamped by the renderer.
            next.add(new Panel(panel.origin(), panel.forward(), Math.max(1.0, panel.range()),
                    Math.max(1.0, panel.halfAngle()),
                    Math.max(0.0, panel.elevationUp()), Math.max(0.0, panel.elevationDown()),
                    panel.pinging(), panel.hudX(), panel.hudY(), panel.hudScale(), panel.name(), marks));
        }
        panels = next;
    }

    public static void clear() {
        active = false;
        lock = null;
        lockKind = null;
        panels = List.of();
    }

    public static boolean isActive() {
        // An active session with no panels counts as inactive, so nothing is drawn.
        return active && !panels.isEmpty();
    }

    public static List<Panel> panels() {
        // This returns the stored list itself, not a copy.
        return panels;
    }

    /** Where precise lock is attached right now, or {@code null} when it is off. */
    public static Vec3 lock() {
        return lock;
    }

    /** What precise lock is attached to right now, or {@code null} when it is off. */
    public static SonarKind lockKind() {
        return lockKind;
    }
}
