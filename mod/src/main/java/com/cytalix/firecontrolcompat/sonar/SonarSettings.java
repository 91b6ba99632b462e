/*
 * Builds the sonar settings state for one player's screen and applies edits sent from it.
 * sendStatus looks up the torpedo settings and select inputs for the controller given by position
 * and sub-level id, adds one entry per sonar tracked for that controller, and sends everything as
 * a SonarSettingsSyncPayload. When there are no sonars it sends a none payload that still carries
 * the torpedo and select data. apply writes new values onto the one sonar matched by packed
 * position and sub-level id, forces a sweep, and then resends the status so the client sees what
 * the server stored.
 */
package com.cytalix.firecontrolcompat.sonar;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.TorpedoSettingsStore;
import com.cytalix.firecontrolcompat.network.SonarSettingsSyncPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SonarSettings {
    private SonarSettings() {
    }

    public static void sendStatus(ServerPlayer player, StabilizerControllerBlockEntity controller) {
        if (player == null || controller == null) {
            return;
        }
        // If the sub-level lookup fails, the id stays null and the position-only data is still
        // sent instead of aborting.
        UUID controllerSubLevelId = null;
        try {
            controllerSubLevelId = ControllerTracker.controllerSubLevelId(controller);
        } catch (Throwable ignored) {
        }
        sendStatus(player, controller.getBlockPos(), controllerSubLevelId);
    }

    public static void sendStatus(ServerPlayer player, BlockPos controllerPos, UUID controllerSubLevelId) {
        if (player == null) {
            return;
        }
        // Torpedo and select data are built before the sonar check because both payload shapes
        // carry them.
        TorpedoSettingsStore.Entry torpedo = torpedoOf(player, controllerPos, controllerSubLevelId);
        SonarSettingsSyncPayload.Select select = selectOf(player, controllerPos, controllerSubLevelId);
        List<SonarBlockEntity> sonars = all(player.level(), controllerPos, controllerSubLevelId);
        if (sonars.isEmpty()) {
            PacketDistributor.sendToPlayer(player, SonarSettingsSyncPayload.none(torpedo, select),
                    new CustomPacketPayload[0]);
            return;
        }
        List<SonarSettingsSyncPayload.Entry> entries = new ArrayList<>(sonars.size());
        for (SonarBlockEntity sonar : sonars) {
            // Positions travel as BlockPos.asLong values, the same encoding that find compares
            // against when an edit comes back.
            entries.add(new SonarSettingsSyncPayload.Entry(
                    sonar.getBlockPos().asLong(),
                    SonarTracker.subLevelOf(sonar),
                    sonar.range(),
                    sonar.halfAngle(),
                    sonar.elevationUp(),
                    sonar.elevationDown(),
                    sonar.activeMode(),
                    sonar.hudX(),
                    sonar.hudY(),
                    sonar.hudScale(),
                    sonar.name()
            ));
        }
        // The true flag marks a payload with sonar entries; the torpedo entry is flattened into
        // its three fields.
        PacketDistributor.sendToPlayer(player, new SonarSettingsSyncPayload(true,
                torpedo.holdDepth(), torpedo.depth(), torpedo.activation(), select, entries),
                new CustomPacketPayload[0]);
    }

    private static TorpedoSettingsStore.Entry torpedoOf(ServerPlayer player, BlockPos controllerPos,
                                                        UUID controllerSubLevelId) {
        try {
            StabilizerControllerBlockEntity controller =
                    ControllerTracker.findLoadedForSettings(player, controllerPos, controllerSubLevelId);
            // Any throwable during the controller or store lookup falls back to plain torpedo
            // defaults, so status is always sent.
            return TorpedoSettingsStore.of(player.level(), controller);
        } catch (Throwable ignored) {
            return TorpedoSettingsStore.plain();
        }
    }

    private static SonarSettingsSyncPayload.Select selectOf(ServerPlayer player, BlockPos controllerPos,
                                                            UUID controllerSubLevelId) {
        try {
            StabilizerControllerBlockEntity controller =
                    ControllerTracker.findLoadedForSettings(player, controllerPos, controllerSubLevelId);
            SonarSelectInputStore.Input input = SonarSelectInputStore.of(player.level(), controller);
            // Frequency items are sent as display names only, and an empty slot becomes an empty
            // name.
            return new SonarSettingsSyncPayload.Select(
                    nameOf(input.first()),
                    nameOf(input.second()),
                    input.normalKey(),
                    input.advancedKey(),
                    input.wirelessKey());
        } catch (Throwable ignored) {
            return SonarSettingsSyncPayload.Select.none();
        }
    }

    private static String nameOf(ItemStack stack) {
        return stack == null || stack.isEmpty() ? "" : stack.getHoverName().getString();
    }

    public static void apply(ServerPlayer player, BlockPos controllerPos, UUID controllerSubLevelId,
                             long sonarPos, UUID sonarSubLevelId, double range, double halfAngle,
                             double elevationUp, double elevationDown, boolean activeMode,
                             double hudX, double hudY, double hudScale, String name) {
        if (player == null || controllerPos == null) {
            return;
        }
        // Even when no sonar matches, the status is resent so the client falls back to the
        // server's current state.
        SonarBlockEntity sonar = find(player.level(), controllerPos, controllerSubLevelId, sonarPos, sonarSubLevelId);
        if (sonar != null) {
            sonar.applySettings(range, halfAngle, elevationUp, elevationDown, activeMode,
                    hudX, hudY, hudScale, name);
            sonar.sweepNow();
        }

        sendStatus(player, controllerPos, controllerSubLevelId);
    }

    public static SonarBlockEntity find(Level level, BlockPos controllerPos, UUID controllerSubLevelId,
                                        long requestedPos, UUID sonarSubLevelId) {
        // A packed position of 0 with no sub-level id returns null without scanning the tracked
        // sonars.
        if (requestedPos == 0L && sonarSubLevelId == null) {
            return null;
        }
        for (SonarBlockEntity sonar : all(level, controllerPos, controllerSubLevelId)) {
            if (sonar.getBlockPos().asLong() != requestedPos) {
                continue;
            }
            UUID subLevelId = SonarTracker.subLevelOf(sonar);
            // The sub-level acts as a filter only when both ids are present: if either is null,
            // the first sonar with the same packed position is returned, so two sonars at equal
            // coordinates on different sub-levels resolve to whichever the tracker lists first.
            if (sonarSubLevelId == null || subLevelId == null || sonarSubLevelId.equals(subLevelId)) {
                return sonar;
            }
        }
        return null;
    }

    public static List<SonarBlockEntity> all(Level level, BlockPos controllerPos, UUID controllerSubLevelId) {
        // Sonar order comes straight from the tracker, and find and firstOf both depend on that
        // order.
        return SonarTracker.forController(level, controllerPos, controllerSubLevelId);
    }

    public static SonarBlockEntity firstOf(Level level, BlockPos controllerPos, UUID controllerSubLevelId) {
        List<SonarBlockEntity> sonars = all(level, controllerPos, controllerSubLevelId);
        // Returns the tracker's first sonar for the controller, or null when the list is empty.
        return sonars.isEmpty() ? null : sonars.get(0);
    }
}
