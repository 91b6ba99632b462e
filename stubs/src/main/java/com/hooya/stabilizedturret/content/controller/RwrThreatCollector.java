// Stand-in for the fire-control mod's RwrThreatCollector: gathers the threats a controller's receiver hears (the
// mod's mixin filters them).
package com.hooya.stabilizedturret.content.controller;

import java.util.ArrayList;
import java.util.List;

public final class RwrThreatCollector {
    private RwrThreatCollector() {
    }

    /** The radars the controller's receiver hears: every other loaded controller in its level with its radar on. */
    public static List<RwrThreat> collect(StabilizerControllerBlockEntity controller) {
        List<RwrThreat> threats = new ArrayList<>();
        for (StabilizerControllerBlockEntity other : ControllerTracker.loadedControllers()) {
            if (other != controller && other.getLevel() == controller.getLevel() && other.isRadarActive()) {
                threats.add(new RwrThreat(ControllerTracker.controllerSubLevelId(other), RwrThreat.Type.RADAR,
                    other.getRadarOrigin()));
            }
        }
        return threats;
    }
}
