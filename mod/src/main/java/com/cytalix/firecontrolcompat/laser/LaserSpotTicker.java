/*
 * Drives the laser code from the NeoForge server tick. After each tick it refreshes laser spots,
 * updates round chunk tickets, pulses the pod laser pointer and logs a pod heartbeat, in that
 * order.
 */
package com.cytalix.firecontrolcompat.laser;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.FireControlCompat;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "firecontrolcompat")
public final class LaserSpotTicker {

    private LaserSpotTicker() {}

    // Every 100 ticks, log each loaded pod's view state and its desired and measured aim.
    private static void podHeartbeat(MinecraftServer server) {
        try {
            // Uses overworld game time. The loop sits inside one try, so an error on one
            // controller ends the heartbeat for that pass.
            if (server.overworld().getGameTime() % 100L != 0L) return;
            for (StabilizerControllerBlockEntity be : ControllerTracker.loadedControllers()) {
                if (be == null || be.isRemoved()) continue;
                Vec3 aim = be.getPodDesiredWorldDirection();
                Vec3 meas = be.getMeasuredAimDirection();
                boolean view = be.isPodViewEnabled();
                FireControlCompat.LOGGER.info(
                        "[firecontrolcompat] pod heartbeat at {} view={} aim={} measured={}",
                        be.getBlockPos(), view, describe(aim), describe(meas));
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private static String describe(Vec3 d) {
        if (d == null) return "none";
        // Yaw is atan2(-x, z) and pitch is atan2(-y, horizontal length), in degrees: (-1, 0, 0)
        // gives yaw 90 and (0, -1, 0) gives pitch 90, so looking down is positive pitch.
        double yaw = Math.toDegrees(Math.atan2(-d.x, d.z));
        double pitch = Math.toDegrees(Math.atan2(-d.y, Math.hypot(d.x, d.z)));
        return String.format(Locale.ROOT, "yaw=%.1f pitch=%.1f", yaw, pitch);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server == null) return;
        ServerLevel overworld = server.overworld();
        // Overworld time stamps spots from every dimension, with 0 when there is no overworld. At
        // 0, serverTick still runs once because 0 is even.
        LaserSpots.serverTick(overworld == null ? 0L : overworld.getGameTime());
        LaserRoundTickets.tick();
        PodLaserPointer.pulse();
        podHeartbeat(server);
    }
}
