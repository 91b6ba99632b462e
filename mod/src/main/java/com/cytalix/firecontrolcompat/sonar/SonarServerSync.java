package com.cytalix.firecontrolcompat.sonar;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.network.SonarSessionPayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Streams the per-player Sonar session: periodically find the controller the
 * player's vehicle belongs to and, if it has bound {@link SonarBlockEntity}s,
 * push one panel per sonar plus the controller's watch-lock so the client can
 * render the scope.
 */
@EventBusSubscriber(modid = "firecontrolcompat")
public final class SonarServerSync {
	/** Send cadence in player ticks (4x per second). */
	private static final int PERIOD = 5;

	/** Players we last told the scope was active, so we can send one "hide" on deactivate. */
	private static final Set<UUID> SHOWING = new HashSet<>();

	private SonarServerSync() {}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) {
			return;
		}
		// Uses each player's own tick count, so players send on different ticks. Each sends every
		// 5th tick.
		if (serverPlayer.tickCount % PERIOD != 0) {
			return;
		}
		try {
			send(serverPlayer);
		} catch (Throwable ignored) {
			// Defensive: never let a sonar sync issue break the player tick.
		}
	}

	private static void send(ServerPlayer serverPlayer) {
		// The controller for the player's vehicle and the sonars bound to it.
		StabilizerControllerBlockEntity controller =
			ControllerTracker.findForVehicle(serverPlayer.level(), serverPlayer.getVehicle());
		// No controller gives an empty list and takes the same path as a controller with no
		// sonars.
		List<SonarBlockEntity> sonars = controller == null
			? List.of()
			: SonarSettings.all(serverPlayer.level(), controller.getBlockPos(), ControllerTracker.controllerSubLevelId(controller));

		if (sonars.isEmpty()) {
			// remove returns true only when the scope was shown, so the inactive packet goes out
			// once per deactivation, not every period.
			if (SHOWING.remove(serverPlayer.getUUID())) {
				PacketDistributor.sendToPlayer(serverPlayer, SonarSessionPayload.inactive());
			}
			return;
		}

		// One panel per bound sonar, with its contacts as marks.
		List<SonarSessionPayload.Panel> panels = new ArrayList<>(sonars.size());
		for (SonarBlockEntity sonar : sonars) {
			List<SonarSessionPayload.Mark> marks = new ArrayList<>();
			for (SonarContact contact : sonar.contacts()) {
				// The weight is derived from the contact kind, not stored on the contact.
				marks.add(new SonarSessionPayload.Mark(contact.kind(), contact.kind().weight(), contact.echo(), contact.position()));
			}
			Vec3 dishPos = sonar.dishPosition();
			Vec3 dishFwd = sonar.dishForward();
			panels.add(new SonarSessionPayload.Panel(
				dishPos,
				dishFwd,
				sonar.range(),
				sonar.halfAngle(),
				sonar.elevationUp(),
				sonar.elevationDown(),
				sonar.activeMode(),
				sonar.hudX(),
				sonar.hudY(),
				sonar.hudScale(),
				sonar.name(),
				marks
			));
		}
		// The controller's watch-lock is shared by every panel.
		SonarLockStore.Lock lock = SonarLockStore.of(serverPlayer.level(), controller);
		// The player is marked as showing before the send, so a later empty result will send the
		// hide.
		SHOWING.add(serverPlayer.getUUID());
		PacketDistributor.sendToPlayer(
			serverPlayer,
			new SonarSessionPayload(
				true,
				lock == null ? null : lock.position(),
				lock == null ? null : lock.kind(),
				panels
			)
		);
	}

	/** Push the player's sonar session immediately, bypassing the periodic cadence. */
	public static void refresh(ServerPlayer player) {
		if (player == null) {
			return;
		}
		try {
			// Ignores the cadence, so it may send in addition to the periodic push on the same
			// tick.
			send(player);
		} catch (Throwable ignored) {
			// Defensive: never let sonar refresh break calling code.
		}
	}

	/** Forget whether the scope was shown to this player. */
	public static void forget(UUID playerUuid) {
		// Only the flag is cleared; no hide is sent. A later empty result for this player then
		// sends nothing.
		SHOWING.remove(playerUuid);
	}
}
