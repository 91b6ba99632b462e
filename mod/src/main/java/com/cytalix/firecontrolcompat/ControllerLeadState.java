package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.network.ControllerLeadSyncPayload;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

public final class ControllerLeadState {

    public static final String KIND_KEY = "firecontrolcompatLeadKind";
    public static final String CHARGE_KEY = "firecontrolcompatBigCharge";

    private ControllerLeadState() {}

    public static LeadCannonKind kindOf(BlockEntity controller) {
        if (controller == null) {
            return FireControlLeadSettings.leadCannonKind();
        }
        CompoundTag data = controller.getPersistentData();
        if (data.contains(KIND_KEY)) {
            try {
                return LeadCannonKind.valueOf(data.getString(KIND_KEY));
            } catch (IllegalArgumentException ignored) {
                // unknown name; fall through to the store
            }
        }
        // No usable controller tag — ask the store (table, then mirror).
        LeadCannonKind stored = ControllerLeadStore.kindOf(controller.getLevel(), controller);
        if (stored != null) {
            return stored;
        }
        return FireControlLeadSettings.leadCannonKind();
    }

    public static void setKind(BlockEntity controller, LeadCannonKind kind) {
        if (controller == null || kind == null) {
            return;
        }
        controller.getPersistentData().putString(KIND_KEY, kind.name());
        controller.setChanged();
        // Also file it in the store under the controller's key.
        String key = ControllerLeadStore.keyOf(controller.getLevel(), controller);
        ControllerLeadStore.put(controller.getLevel(), key, kind, -1);
        // Mirror into the controller's persistent data.
        ControllerLeadStore.mirror(controller, kind, -1);
    }

    public static int chargeOf(BlockEntity controller) {
        if (controller == null) {
            return FireControlLeadSettings.bigCannonCharge();
        }
        CompoundTag data = controller.getPersistentData();
        if (data.contains(CHARGE_KEY)) {
            return clampCharge(data.getInt(CHARGE_KEY));
        }
        // No controller tag yet — use the store as a fallback.
        int stored = ControllerLeadStore.chargeOf(controller.getLevel(), controller);
        return stored < 0 ? FireControlLeadSettings.bigCannonCharge() : clampCharge(stored);
    }

    public static void setCharge(BlockEntity controller, int charge) {
        if (controller == null) {
            return;
        }
        int clamped = clampCharge(charge);
        controller.getPersistentData().putInt(CHARGE_KEY, clamped);
        controller.setChanged();
        String key = ControllerLeadStore.keyOf(controller.getLevel(), controller);
        ControllerLeadStore.put(controller.getLevel(), key, null, clamped);
        // Mirror the charge (kind left untouched) into the controller's persistent data.
        ControllerLeadStore.mirror(controller, null, clamped);
    }

    private static int clampCharge(int charge) {
        return Math.max(FireControlLeadSettings.MIN_BIG_CANNON_CHARGE,
                Math.min(FireControlLeadSettings.MAX_BIG_CANNON_CHARGE, charge));
    }

    /**
     * Applies a kind + charge to the controller at the given position and sub-level. The values are
     * filed in the store by key, and written to the controller's tags when it can be resolved;
     * otherwise they are applied as the global lead target.
     *
     * <p>Logs every step: the forwarded id, the resolved controller, the tag written and what reads back.
     */
    public static void applyFor(ServerPlayer player,
                                BlockPos controllerPos,
                                UUID subLevelId,
                                String kindName,
                                int charge) {
        if (player == null || controllerPos == null) {
            log("lead-save recv REJECTED player={} pos={}", player, controllerPos);
            return;
        }
        LeadCannonKind kind = null;
        if (kindName != null && !kindName.isEmpty()) {
            try {
                kind = LeadCannonKind.valueOf(kindName);
            } catch (IllegalArgumentException ignored) {
                kind = null;
            }
        }
        log("lead-save recv pos={} sub={} kind={} charge={}", controllerPos, subLevelId, kindName, charge);

        // The key for the forwarded id — the one the status readback uses.
        ServerLevel level = player.serverLevel();
        String key = ControllerLeadStore.keyOf(level, controllerPos, subLevelId);
        // Persist by key (dim or sub-level id + pos), so it applies even when the BE can't be resolved.
        ControllerLeadStore.put(level, key, kind, charge < 0 ? -1 : clampCharge(charge));

        StabilizerControllerBlockEntity controller = resolve(player, controllerPos, subLevelId, "save");
        if (controller == null) {
            // No live BE: the key store above keeps the input; also apply it as the global lead target.
            LeadCannonKind fallbackKind = kind == null ? FireControlLeadSettings.leadCannonKind() : kind;
            int fallbackCharge = clampCharge(charge < 0 ? FireControlLeadSettings.bigCannonCharge() : charge);
            FireControlLeadSettings.applyLeadTarget(fallbackKind, fallbackCharge);
            log("lead-save RESOLVE-FAILED source=global-fallback kind={} charge={}", kind, charge);
            return;
        }
        // Resolved a live BE: also write the BE tags immediately (setChanged).
        if (kind != null) {
            setKind(controller, kind);
        }
        if (charge >= 0) {
            setCharge(controller, charge);
        }
        // If the BE key differs from the client-forwarded key, also file the kind/charge by the BE
        // key so either lookup hits. Charge is clamped to the valid 1..8 range.
        String statusKey = ControllerLeadStore.keyOf(controller.getLevel(), controller);
        if (!statusKey.equals(ControllerLeadStore.keyOf(level, controllerPos, subLevelId))) {
            ControllerLeadStore.put(controller.getLevel(), statusKey, kind, charge < 0 ? -1 : clampCharge(charge));
        }
        // Mirror into the controller's persistent data.
        ControllerLeadStore.mirror(controller, kind, charge < 0 ? -1 : clampCharge(charge));

        CompoundTag tag = controller.getPersistentData();
        log("lead-save written source=controller tagKind={} tagCharge={} readKind={} readCharge={}",
            tag.getString(KIND_KEY), tag.getInt(CHARGE_KEY), kindOf(controller), chargeOf(controller));
    }

    /**
     * Server-side readback for the dialog's status line. Sends the controller's persisted kind +
     * big-cannon charge to the requesting player, and logs what was sent.
     */
    public static void sendStatus(ServerPlayer player, BlockPos controllerPos, UUID subLevelId) {
        if (player == null || controllerPos == null) {
            return;
        }
        StabilizerControllerBlockEntity controller = resolve(player, controllerPos, subLevelId, "status");
        if (controller == null) {
            // Controller BE not resolvable: answer from the store keyed by id + pos, if it has an entry.
            String skey = ControllerLeadStore.keyOf(player.serverLevel(), controllerPos, subLevelId);
            LeadCannonKind skind = ControllerLeadStore.kindOf(player.serverLevel(), skey);
            int scharge = ControllerLeadStore.chargeOf(player.serverLevel(), skey);
            if (skind == null && scharge < 0) {
                log("lead-sync SKIPPED source=none pos={} sub={}", controllerPos, subLevelId);
                return;
            }
            log("lead-sync send pos={} key={} kind={} charge={} source=store-by-key", controllerPos, skey, skind, scharge);
            PacketDistributor.sendToPlayer(player, new ControllerLeadSyncPayload(
                    controllerPos, subLevelId,
                    (skind == null ? FireControlLeadSettings.leadCannonKind() : skind).name(),
                    scharge < 0 ? FireControlLeadSettings.bigCannonCharge() : clampCharge(scharge)));
            return;
        }
        // Live BE: its tags, else the store, else the defaults.
        LeadCannonKind kind = kindOf(controller);
        int charge = chargeOf(controller);
        String key = ControllerLeadStore.keyOf(controller.getLevel(), controller);
        log("lead-sync send pos={} key={} kind={} charge={} source={}",
            controllerPos, key, kind, charge,
            controller.getPersistentData().contains(KIND_KEY) ? "tag" : "store-or-default");
        PacketDistributor.sendToPlayer(player,
                new ControllerLeadSyncPayload(controllerPos, subLevelId, kind.name(), charge));
    }

    /**
     * Resolve the controller BE for the given position and sub-level. Tries, in order: the tracker
     * by forwarded id, the tracker by position, the level's block entity at the position, and a scan
     * of the loaded sub-level plots. Each step is logged.
     */
    public static StabilizerControllerBlockEntity resolve(ServerPlayer player, BlockPos controllerPos,
                                                          UUID subLevelId, String reason) {
        if (player == null || controllerPos == null) {
            log("lead-resolve reason={} source=none pos={}", reason, controllerPos);
            return null;
        }
        // (a) tracker lookup with the forwarded id.
        try {
            StabilizerControllerBlockEntity viaForwarded =
                    ControllerTracker.findLoadedForSettings(player, controllerPos, subLevelId);
            if (viaForwarded != null) {
                log("lead-resolve reason={} pos={} sub={} source=tracker", reason, controllerPos, subLevelId);
                return viaForwarded;
            }
        } catch (Throwable t) {
            log("lead-resolve reason={} tracker threw {}", reason, t.toString());
        }

        // (b) tracker lookup by position.
        try {
            StabilizerControllerBlockEntity viaTrackerPos = ControllerTracker.findLoaded(player.serverLevel(), controllerPos);
            if (viaTrackerPos != null) {
                log("lead-resolve reason={} pos={} source=tracker-pos", reason, controllerPos);
                return viaTrackerPos;
            }
        } catch (Throwable t) {
            log("lead-resolve reason={} tracker-pos threw {}", reason, t.toString());
        }

        // (c) plain block-entity lookup at the position in the player's level.
        try {
            ServerLevel level = player.serverLevel();
            if (level != null && level.getBlockEntity(controllerPos) instanceof StabilizerControllerBlockEntity atPos) {
                log("lead-resolve reason={} pos={} source=level", reason, controllerPos);
                return atPos;
            }
        } catch (Throwable t) {
            log("lead-resolve reason={} level threw {}", reason, t.toString());
        }

        // (d) scan the loaded sub-levels' plots for a controller at the position.
        try {
            StabilizerControllerBlockEntity viaPlots = scanPlots(player.serverLevel(), controllerPos, subLevelId, reason);
            if (viaPlots != null) {
                return viaPlots;
            }
        } catch (Throwable t) {
            log("lead-resolve reason={} plots threw {}", reason, t.toString());
        }

        log("lead-resolve reason={} pos={} sub={} source=none", reason, controllerPos, subLevelId);
        return null;
    }

    /**
     * Scans the plots of the loaded sub-levels (only the one with {@code subLevelId}, when given) for
     * controllers whose position matches {@code controllerPos}, either as the plot position or after
     * transforming it into world space. Returns the unique hit, or {@code null} on a miss/ambiguity.
     * Plot-position matches are logged {@code source=plot}.
     */
    private static StabilizerControllerBlockEntity scanPlots(ServerLevel level, BlockPos controllerPos,
                                                             UUID subLevelId, String reason) {
        if (level == null) {
            return null;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        StabilizerControllerBlockEntity plotMatch = null;
        int plotHits = 0;
        StabilizerControllerBlockEntity worldMatch = null;
        int worldHits = 0;
        for (SubLevel sub : container.getAllSubLevels()) {
            if (sub == null || sub.isRemoved()) {
                continue;
            }
            // With a sub-level id given, only that sub-level's controllers are considered.
            boolean idMatches = subLevelId == null || subLevelId.equals(sub.getUniqueId());
            LevelPlot plot;
            try {
                plot = sub.getPlot();
            } catch (Throwable t) {
                continue;
            }
            if (plot == null) {
                continue;
            }
            for (BlockEntitySubLevelActor actor : plot.getBlockEntityActors()) {
                if (!(actor instanceof StabilizerControllerBlockEntity candidate) || !idMatches) {
                    continue;
                }
                BlockPos candPos = candidate.getBlockPos();
                if (candPos.equals(controllerPos)) {
                    plotMatch = candidate;
                    plotHits++;
                    continue;
                }
                // controllerPos may be a world pos: also accept the candidate's world position.
                try {
                    Vector3d world = new Vector3d(
                            candPos.getX() + 0.5, candPos.getY() + 0.5, candPos.getZ() + 0.5);
                    sub.logicalPose().transformPosition(world);
                    BlockPos wpos = BlockPos.containing(world.x, world.y, world.z);
                    if (wpos.equals(controllerPos)) {
                        worldMatch = candidate;
                        worldHits++;
                    }
                } catch (Throwable ignored) {
                    // pose unavailable — skip the world interpretation
                }
            }
        }
        if (plotHits == 1) {
            log("lead-resolve reason={} pos={} source=plot", reason, controllerPos);
            return plotMatch;
        }
        if (worldHits == 1) {
            log("lead-resolve reason={} pos={} source=plot-world", reason, controllerPos);
            return worldMatch;
        }
        if (plotHits > 1 || worldHits > 1) {
            log("lead-resolve reason={} pos={} source=ambiguous plot={} world={}",
                reason, controllerPos, plotHits, worldHits);
        }
        return null;
    }

    private static void log(String message, Object... args) {
        try {
            FireControlCompat.LOGGER.info("[firecontrolcompat] " + message, args);
        } catch (Throwable ignored) {
            // logging must never crash anything
        }
    }
}
