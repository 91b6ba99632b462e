package com.cytalix.firecontrolcompat;

import com.cytalix.firecontrolcompat.network.SeekerHudPayload;
import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Server side of the mianbao weapon HUD: tells each player seated at a fire-control computer the real
 * name of its air-to-ground slot and whether its air-launched infrared missile is selected, and has the
 * IR anti-tank racks of the loaded computers named.
 */
final class MianbaoWeaponHud {
    private MianbaoWeaponHud() {
    }

    static void heartbeatAll() {
        // The IR anti-tank name of each loaded computer's air-to-ground slot, for the weapon labels.
        AtgmAirRack.scanLoadedControllers();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            StabilizerControllerBlockEntity controller = ControllerTracker.findForVehicle(player.level(), player.getVehicle());
            if (controller == null || controller.isRemoved() || controller.getLevel() == null) {
                continue;
            }
            Level level = controller.getLevel();
            List<BindingRef> racks = controller.getAircraftMissileRacks();
            boolean irSelected = controller.getSelectedAircraftWeapon() == MianbaoAircraftCompat.WeaponType.CLOSE
                    && racks.stream().anyMatch(rack -> BeamMissileCompat.isIrRackLoaded(level, rack));
            PacketDistributor.sendToPlayer(player,
                    new SeekerHudPayload(BombRackCompat.airToGroundSlotName(level, racks), irSelected));
        }
    }
}
