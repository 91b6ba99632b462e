// Stand-in for the fire-control mod's aim-direction payload (a gunner's aim sent to the server; a mixin target).
package com.hooya.stabilizedturret.network;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AimDirectionPayload(BlockPos pos, Vec3 direction) {
    /** On the server: the controller at pos aims along the direction (the stand-in turret turns at once). */
    public static void handle(AimDirectionPayload msg, IPayloadContext ctx) {
        if (ctx.player().level() instanceof ServerLevel level) {
            StabilizerControllerBlockEntity controller = ControllerTracker.findLoaded(level, msg.pos());
            if (controller != null) controller.setMeasuredAim(controller.getRadarOrigin(), msg.direction());
        }
    }
}
