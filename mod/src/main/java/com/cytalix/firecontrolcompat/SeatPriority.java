/*
 * Decides whether a server player may steer the vehicle they ride, giving priority to manned seats
 * with lower indexes; missing data and any failure both fall back to allowing steering.
 */
package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class SeatPriority {
    private SeatPriority() {
    }

    /**
     * Returns false only when the vehicle's controller implements ControllerSeatOrder, the
     * player's seat index is positive and some lower seat is manned. For example, index 2 with
     * seat 0 empty and seat 1 manned gives false.
     */
    public static boolean maySteer(ServerPlayer player) {
        if (player == null || player.level() == null) {
            return true;
        }
        Entity vehicle = player.getVehicle();
        if (vehicle == null) {
            return true;
        }
        try {
            Object controller = ControllerTracker.findForVehicle(player.level(), vehicle);
            if (!(controller instanceof ControllerSeatOrder order)) {
                return true;
            }
            int mine = order.firecontrolcompat$seatIndex(player);
            if (mine <= 0) {
                return true;
            }
            for (int index = 0; index < mine; index++) {
                if (order.firecontrolcompat$seatManned(index)) {
                    return false;
                }
            }
            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }
}
