// Stand-in for the fire-control mod's StabilizerBindingHandler: where a controller's binding session finds its
// candidate devices; the fire-control mod's own devices are not stood in for, so it offers none of its own.
package com.hooya.stabilizedturret.content.controller;

import com.hooya.stabilizedturret.network.BindingSessionPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class StabilizerBindingHandler {
    private StabilizerBindingHandler() {
    }

    /** The devices a binding session around the anchor offers. */
    public static List<BindingSessionPayload.Candidate> findBindingCandidates(Level level, BlockPos anchor,
                                                                             Set<?> alreadyBound, boolean advancedMode) {
        return new ArrayList<>();
    }
}
