// Stand-in for the fire-control mod's RwrThreatCollector: gathers the threats a controller's receiver hears (the
// mod's mixin filters them).
package com.hooya.stabilizedturret.content.controller;

public final class RwrThreatCollector {
    private RwrThreatCollector() {
    }
}
