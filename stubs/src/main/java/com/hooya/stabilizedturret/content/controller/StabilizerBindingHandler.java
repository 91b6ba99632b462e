// Stand-in for the fire-control mod's StabilizerBindingHandler: where a controller's binding session finds its
// candidate devices (the mod only hooks it).
package com.hooya.stabilizedturret.content.controller;

public final class StabilizerBindingHandler {
    private StabilizerBindingHandler() {
    }
}
