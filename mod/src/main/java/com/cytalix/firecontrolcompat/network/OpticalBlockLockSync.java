/*
 * On every server player tick, works out whether the player's relevant stabilizer controller has a
 * block optical lock, and sends an OpticalBlockLockPayload only when that value differs from the
 * last one sent to that player. LAST_SENT keeps the last sent value for each player UUID and is
 * cleared on logout, so a player who rejoins gets the current value again on their first tick.
 * None of this runs unless the create_fire_control mod is loaded.
 */
package com.cytalix.firecontrolcompat.network;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.RemoteControlTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.OpticalBlockLockAccess;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "firecontrolcompat")
public final class OpticalBlockLockSync {
    /**
     * Last value sent to each player, keyed by UUID. A missing key means nothing has been sent
     * yet, so the next tick sends unconditionally.
     */
    private static final Map<UUID, Boolean> LAST_SENT = new HashMap<>();

    private OpticalBlockLockSync() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!firecontrolcompat$isFireControlLoaded()) {
            return;
        }

        boolean blockLock = firecontrolcompat$blockLock(player);
        // put stores the new value and returns the old one in a single call. For example, previous
        // true and blockLock false sends a payload, while previous false and blockLock false sends
        // nothing.
        Boolean previous = LAST_SENT.put(player.getUUID(), blockLock);
        if (previous == null || !Objects.equals(previous, blockLock)) {
            PacketDistributor.sendToPlayer(player, new OpticalBlockLockPayload(blockLock));
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry stops the map from keeping departed players, and it makes the first
        // tick after a rejoin send again.
        LAST_SENT.remove(event.getEntity().getUUID());
    }

    private static boolean firecontrolcompat$blockLock(ServerPlayer player) {
        StabilizerControllerBlockEntity vehicleController =
                ControllerTracker.findForVehicle(player.level(), player.getVehicle());
        StabilizerControllerBlockEntity inputController =
                RemoteControlTracker.findInputController(player);
        StabilizerControllerBlockEntity remoteHead =
                inputController != null && inputController.isRemoteHeadAimEnabled() ? inputController : null;
        // Remote controller with an active pod/scope view wins, then remote head aim, then the ridden vehicle.
        StabilizerControllerBlockEntity target =
                inputController != null && (inputController.isPodViewEnabled(player) || inputController.isScopeEnabled(player))
                        ? inputController
                        : remoteHead != null ? remoteHead : vehicleController;
        // True only when the chosen controller implements OpticalBlockLockAccess, reports block
        // lock, and also has an optical lock. A null target, with no controller found, fails the
        // instanceof test and yields false.
        return target instanceof OpticalBlockLockAccess access
                && access.firecontrolcompat$hasBlockLock()
                && target.hasOpticalLock();
    }

    private static boolean firecontrolcompat$isFireControlLoaded() {
        return ModList.get().isLoaded("create_fire_control");
    }
}
