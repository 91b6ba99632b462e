package com.cytalix.firecontrolcompat.sonar;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.SubLevelPositions;
import com.simibubi.create.AllItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Pairs a sonar with the Stabilized Controller that aims it. While holding a Wrench, right-click the controller to
 * select it, then click the sonar within {@link #TIMEOUT_TICKS} to link them. Shift-clicking the sonar clears its
 * binding.
 */
public final class SonarBinding {
    /** Time allowed between selecting a controller and clicking the sonar, ticks (60 s). */
    private static final long TIMEOUT_TICKS = 1200L;

    /** Player → the controller they last right-clicked with a Wrench. In-memory only. */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /**
     * subLevel stays null when the controller's sub-level lookup fails.
     */
    private record Pending(BlockPos pos, UUID subLevel, long expiresAt) {}

    private SonarBinding() {}

    /**
     * Handles a wrench right-click on the server. Clicking a controller records it as the pending selection and lets
     * the click proceed; clicking a sonar binds or clears it and cancels the event. Returns whether the event was
     * consumed.
     */
    public static boolean handle(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        Player player = event.getEntity();
        // Only Wrench clicks are handled; everything else passes untouched.
        if (level == null || player == null || !AllItems.WRENCH.isIn(event.getItemStack())) {
            return false;
        }
        // Client side always returns false and changes nothing.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            BlockEntity other = SubLevelPositions.blockEntity(level, event.getPos());
            if (other instanceof SonarBlockEntity sonar) {
                // Every sonar click is cancelled first, whatever branch follows.
                event.setCanceled(true);
                // Shift-click clears the binding and also drops any pending controller selection.
                if (player.isShiftKeyDown()) {
                    sonar.clearBinding();
                    PENDING.remove(player.getUUID());
                    serverPlayer.displayClientMessage(Component.translatable("message.firecontrolcompat.sonar.cleared"), true);
                    return true;
                }
                Pending sel = PENDING.get(player.getUUID());
                // An expired selection counts as none; e.g. selected at tick 1000, it is usable
                // through tick 2200.
                if (sel == null || sel.expiresAt() < level.getGameTime()) {
                    PENDING.remove(player.getUUID());
                    serverPlayer.displayClientMessage(Component.translatable("message.firecontrolcompat.sonar.need_controller"), true);
                    return true;
                }
                // The selection is one-shot: consumed even if the controller is gone below.
                PENDING.remove(player.getUUID());
                if (SubLevelPositions.blockEntity(level, sel.pos()) instanceof StabilizerControllerBlockEntity selected) {
                    boolean newBind = !sonar.isBoundTo(sel.pos(), sel.subLevel());
                    sonar.bind(sel.pos(), sel.subLevel());
                    if (newBind) {
                        // Only a new link gets a HUD slot; re-binding the same controller keeps its placement.
                        sonar.placeOnHud(Math.max(0, SonarSettings.all(level, sel.pos(), sel.subLevel()).size() - 1));
                    }
                    sonar.sweepNow();
                    serverPlayer.displayClientMessage(Component.translatable("message.firecontrolcompat.sonar.connected"), true);
                    SonarSettings.sendStatus(serverPlayer, selected);
                    return true;
                }
                // The selected controller is no longer there, so no bind happens
                serverPlayer.displayClientMessage(Component.translatable("message.firecontrolcompat.sonar.selection_lost"), true);
                return true;
            }
            if (other instanceof StabilizerControllerBlockEntity controller) {
                UUID sub = null;
                // Any failure, including a Throwable, leaves sub null; the selection is still
                // recorded.
                try { sub = ControllerTracker.controllerSubLevelId(controller); } catch (Throwable ignored) {}
                // immutable() so the stored position cannot change after recording.
                PENDING.put(player.getUUID(), new Pending(controller.getBlockPos().immutable(), sub, level.getGameTime() + TIMEOUT_TICKS));
            }
        }
        return false; // not consumed; the click proceeds
    }

}
