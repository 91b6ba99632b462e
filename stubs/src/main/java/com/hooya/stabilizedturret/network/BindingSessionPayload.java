// Stand-in for the fire-control mod's BindingSessionPayload: the devices offered in a controller's binding session.
package com.hooya.stabilizedturret.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class BindingSessionPayload {
    private BindingSessionPayload() {
    }

    /** One device on offer: where it is, its sub-level, and whether it is bound to the controller already. */
    public record Candidate(BlockPos pos, UUID subLevelId, boolean bound) {
    }
}
