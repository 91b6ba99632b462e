package com.cytalix.firecontrolcompat.sonar;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.TorpedoSettingsStore;
import com.cytalix.firecontrolcompat.network.SonarSettingsSyncPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side sonar settings control: sends {@link SonarSettingsSyncPayload} to
 * a player's settings screen (the controller's torpedo settings, select inputs,
 * and range, half-angle, elevation bounds, active mode, HUD placement and name
 * of each bound sonar), and applies edits to one bound sonar.
 */
public final class SonarSettings {
	private SonarSettings() {}

	/** Push a player's current sonar status (null player or controller is skipped). */
	public static void sendStatus(ServerPlayer player, StabilizerControllerBlockEntity controller) {
		if (player == null || controller == null) {
			return;
		}
		// Stays null if the lookup throws, and the status is still built from the position alone.
		UUID subLevel = null;
		try {
			subLevel = ControllerTracker.controllerSubLevelId(controller);
		} catch (Throwable ignored) {
			// Defensive identity lookup; the position alone is still sent.
		}
		sendStatus(player, controller.getBlockPos(), subLevel);
	}

	/** Position + identity variant of {@link #sendStatus(ServerPlayer, StabilizerControllerBlockEntity)}. */
	public static void sendStatus(ServerPlayer player, net.minecraft.core.BlockPos controllerPos, UUID subLevelId) {
		if (player == null) {
			return;
		}
		// The torpedo and select lookups each fall back to their own defaults on failure,
		// independently of the sonar list.
		TorpedoSettingsStore.Entry anchor = torpedoOf(player, controllerPos, subLevelId);
		SonarSettingsSyncPayload.Select select = selectOf(player, controllerPos, subLevelId);
		List<SonarBlockEntity> all = all(player.level(), controllerPos, subLevelId);
		// With no bound sonars the torpedo and select values are still sent, so the screen can
		// show controller settings.
		if (all.isEmpty()) {
			PacketDistributor.sendToPlayer(player, SonarSettingsSyncPayload.none(anchor, select));
			return;
		}
		List<SonarSettingsSyncPayload.Entry> panels = new ArrayList<>(all.size());
		for (SonarBlockEntity sonar : all) {
			panels.add(new SonarSettingsSyncPayload.Entry(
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
		PacketDistributor.sendToPlayer(
			player,
			new SonarSettingsSyncPayload(true, anchor.holdDepth(), anchor.depth(), anchor.activation(), select, panels)
		);
	}

	/** The controller's torpedo settings, or the plain defaults when lookup fails. */
	private static TorpedoSettingsStore.Entry torpedoOf(ServerPlayer player, net.minecraft.core.BlockPos controllerPos, UUID subLevelId) {
		try {
			StabilizerControllerBlockEntity anchor =
				ControllerTracker.findLoadedForSettings(player, controllerPos, subLevelId);
			return TorpedoSettingsStore.of(player.level(), anchor);
		} catch (Throwable ignored) {
			// Any lookup failure, including no loaded controller, yields the plain defaults.
			return TorpedoSettingsStore.plain();
		}
	}

	/** Current frequency item names and keys for the select inputs, resolved server-side for display. */
	private static SonarSettingsSyncPayload.Select selectOf(ServerPlayer player, net.minecraft.core.BlockPos controllerPos, UUID subLevelId) {
		try {
			StabilizerControllerBlockEntity anchor =
				ControllerTracker.findLoadedForSettings(player, controllerPos, subLevelId);
			SonarSelectInputStore.Input in = SonarSelectInputStore.of(player.level(), anchor);
			return new SonarSettingsSyncPayload.Select(
				nameOf(in.first()), nameOf(in.second()), in.normalKey(), in.advancedKey());
		} catch (Throwable ignored) {
			return SonarSettingsSyncPayload.Select.none();
		}
	}

	private static String nameOf(ItemStack stack) {
		// A null or empty stack shows as an empty name.
		return stack == null || stack.isEmpty() ? "" : stack.getHoverName().getString();
	}

	/**
	 * Apply a range / half-angle / elevation / active mode / HUD / name change to
	 * the bound sonar with the given position and push the refreshed status to
	 * that player. A sonar not bound to the controller is ignored.
	 */
	public static void apply(
		ServerPlayer player,
		net.minecraft.core.BlockPos controllerPos,
		UUID subLevelId,
		long targetPos,
		UUID targetSubLevel,
		double range,
		double halfAngle,
		double elevationUp,
		double elevationDown,
		boolean activeMode,
		double hudX,
		double hudY,
		double hudScale,
		String name
	) {
		if (player == null || controllerPos == null) {
			return;
		}
		// find only searches sonars bound to this controller, so a position outside that set
		// changes nothing.
		SonarBlockEntity target = find(player.level(), controllerPos, subLevelId, targetPos, targetSubLevel);
		if (target != null) {
			target.applySettings(
				range, halfAngle, elevationUp, elevationDown,
				activeMode, hudX, hudY, hudScale, name);
			// Sweep right away with the new settings.
			target.sweepNow();
		}
		// Re-push status (even if no target matched) so the GUI resyncs.
		sendStatus(player, controllerPos, subLevelId);
	}

	/** The bound sonar at this position, matching the sub-level when both are known. */
	public static SonarBlockEntity find(
		Level level, net.minecraft.core.BlockPos controllerPos, UUID subLevelId, long targetPos, UUID targetSubLevel
	) {
		// A zero position with no sub-level is read as no target. It returns null even if a sonar
		// sits at the world origin.
		if (targetPos == 0L && targetSubLevel == null) {
			return null;
		}
		for (SonarBlockEntity sonar : all(level, controllerPos, subLevelId)) {
			if (sonar.getBlockPos().asLong() != targetPos) {
				continue;
			}
			UUID subLevel = SonarTracker.subLevelOf(sonar);
			// Sub-levels are compared only when both are known. A null on either side matches any
			// sonar at that position.
			if (targetSubLevel != null && subLevel != null && !targetSubLevel.equals(subLevel)) {
				continue;
			}
			return sonar;
		}
		return null;
	}

	/** All sonars the controller is bound to, in tracker order. */
	public static List<SonarBlockEntity> all(Level level, net.minecraft.core.BlockPos controllerPos, UUID subLevelId) {
		return SonarTracker.forController(level, controllerPos, subLevelId);
	}

	/** The first bound sonar, in tracker order, or {@code null}. */
	public static SonarBlockEntity firstOf(Level level, net.minecraft.core.BlockPos controllerPos, UUID subLevelId) {
		List<SonarBlockEntity> all = all(level, controllerPos, subLevelId);
		// An empty list gives null.
		return all.isEmpty() ? null : all.get(0);
	}
}
