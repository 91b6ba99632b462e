/*
 * Runs on every server tick. It walks each loaded stabilizer controller and creates a
 * per-controller Session only once that controller's stored select input is configured. It then
 * refreshes the session's redstone-link registration and edge-detects the two pilot keys. Sessions
 * live in one static identity map that is shared by the per-controller tick, the reaper and the
 * wireless callback. Wireless and remote presses both go through pick, which resolves an operator
 * and hands the selection to SonarLock. Exceptions are swallowed per controller, so one failing
 * controller does not stop the others from being processed.
 */
package com.cytalix.firecontrolcompat.sonar;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.DriveByWireCompat;
import com.hooya.stabilizedturret.content.controller.RemoteControlTracker;
import com.hooya.stabilizedturret.content.controller.RemoteControllerCompat;
import com.hooya.stabilizedturret.content.controller.RemoteInputTracker;
import com.hooya.stabilizedturret.content.controller.RemoteTerminalDetector;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.simibubi.create.Create;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side ticker that reads the Sonar select inputs of every
 * loaded stabilizer controller and applies them.
 *
 * <p>Two press paths, both edge-detected:
 * <ul>
 *   <li><b>Wireless</b> — the controller frequency pair, registered onto
 *       Create's redstone-link network with a listener-only
 *       {@link SonarSelectWireless}; its rising signal is the press.</li>
 *   <li><b>Piloting normal / advanced</b> — read from the bound remote
 *       terminal: the drive-by-wire signal for the configured key, or the
 *       key as reported by {@code RemoteInputTracker}.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "firecontrolcompat")
public final class SonarSelectInputs {
	/**
	 * With a value of 1 the modulo check passes every tick. A larger period would poll less often,
	 * and a press and release between two polls would never be seen by the edge detection.
	 */
	private static final int PERIOD = 1;
	/**
	 * Source tags that are logged and passed to SonarLock.select to say which path produced the
	 * pick.
	 */
	private static final String SOURCE_WIRELESS = "wireless";
	private static final String SOURCE_REMOTE = "remote";
	private static final String SOURCE_REMOTE_ADVANCED = "remote_advanced";

	/**
	 * Keyed by reference identity, so a new block-entity instance at the same position starts a
	 * fresh session.
	 */
	private static final Map<StabilizerControllerBlockEntity, Session> SESSIONS = new IdentityHashMap<>();

	private SonarSelectInputs() {}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		if (server == null) {
			return;
		}
		if (server.getTickCount() % PERIOD != 0) {
			return;
		}
		// Swallowing here keeps a failure in this handler from escaping into the server tick
		// event.
		try {
			tick();
		} catch (Throwable ignored) {
		}
	}

	private static void tick() {
		for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
			try {
				tick(controller);
			} catch (Throwable ignored) {
			}
		}
		// Reap: drop the network registration and session of any tracked
		// controller that is gone or no longer configures an input.
		Iterator<Map.Entry<StabilizerControllerBlockEntity, Session>> it = SESSIONS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<StabilizerControllerBlockEntity, Session> e = it.next();
			// alive re-reads the stored input, so a controller whose inputs were cleared this tick
			// is unregistered and dropped in the same tick. The iterator's remove avoids modifying
			// the map while iterating it.
			if (!alive(e.getKey())) {
				unregister(e.getKey(), e.getValue());
				it.remove();
			}
		}
	}

	private static void tick(StabilizerControllerBlockEntity controller) {
		if (controller == null || controller.isRemoved()) {
			return;
		}
		Level level = controller.getLevel();
		if (level == null || level.isClientSide) {
			return;
		}
		SonarSelectInputStore.Input input = SonarSelectInputStore.of(level, controller);

		Session session = SESSIONS.get(controller);
		if (session == null) {
			if (!input.configured()) {
				return; // untracked controller configuring nothing: no-op
			}
			// The pulse callback closes over this controller, so a rising link signal picks for
			// exactly this controller.
			session = new Session(new SonarSelectWireless(controller, () -> wireless(controller)));
			SESSIONS.put(controller, session);
		}

		holdFrequency(controller, session, input);
		watch(controller, session, input);
	}

	/** Register/refresh the listener-only link on the controller's freq pair. */
	private static void holdFrequency(
		StabilizerControllerBlockEntity controller,
		Session session,
		SonarSelectInputStore.Input input
	) {
		// This runs every tick but returns early unless the stored stacks changed. A new session
		// starts with EMPTY on both sides, so the first call registers only when at least one
		// stored stack is non-empty.
		if (ItemStack.matches(input.first(), session.first)
			&& ItemStack.matches(input.second(), session.second)) {
			return; // unchanged: keep the existing registration
		}
		Level level = controller.getLevel();
		// The old registration is removed before the frequencies change, because the endpoint's
		// network key is built from the current first and second frequencies.
		unregister(level, session);
		session.wireless.setFrequency(true, input.first());
		session.wireless.setFrequency(false, input.second());
		// Copies are kept so the comparison above checks against the values captured at
		// registration time.
		session.first = input.first().copy();
		session.second = input.second().copy();
		register(level, session);
	}

	/** Edge-detect both pilot select keys. */
	private static void watch(StabilizerControllerBlockEntity controller, Session session, SonarSelectInputStore.Input input) {
		Level level = controller.getLevel();
		session.normalPressed = watch(controller, level, RemoteControllerCompat.Type.NORMAL,
			input.normalKey(), session.normalPressed, SOURCE_REMOTE);
		session.advancedPressed = watch(controller, level, RemoteControllerCompat.Type.ADVANCED,
			input.advancedKey(), session.advancedPressed, SOURCE_REMOTE_ADVANCED);
	}

	/**
	 * Returns this tick's pressed state, which the caller stores and passes back next tick as
	 * wasPressed. A pick fires only on a false-to-true transition. For example, readings of false,
	 * true, true, false, true pick on the second and fifth ticks. A press needs a non-empty key,
	 * drive-by-wire being available, a binding in the type's slot and a terminal. The press then
	 * counts if the key's drive-by-wire signal is above zero or RemoteInputTracker reports the key
	 * as pressed.
	 */
	private static boolean watch(
		StabilizerControllerBlockEntity controller, Level level,
		RemoteControllerCompat.Type type, String key, boolean wasPressed, String source
	) {
		boolean pressed = false;
		if (level != null && key != null && !key.isEmpty() && DriveByWireCompat.isAvailable()) {
			try {
				BindingRef binding = controller.getBinding(
					RemoteTerminalDetector.slotFor(type));
				if (binding != null && RemoteTerminalDetector.hasTerminal(
					controller, level, type)) {
					pressed = DriveByWireCompat.signal(
						DriveByWireCompat.signals(level, binding.pos()), key) > 0
						|| RemoteInputTracker.isPressed(controller, type, key);
				}
			} catch (Throwable ignored) {
				pressed = false;
			}
		}
		if (pressed && !wasPressed) {
			FireControlCompat.LOGGER.info(
				"[firecontrolcompat] sonar pick ({}) key={}", source, key);
			pick(controller, type, source);
		}
		return pressed;
	}

	/** Wireless press: no remote type, so the controller's operator picks. */
	private static void wireless(StabilizerControllerBlockEntity controller) {
		FireControlCompat.LOGGER.info(
			"[firecontrolcompat] sonar pick ({})", SOURCE_WIRELESS);
		pick(controller, null, SOURCE_WIRELESS);
	}

	/**
	 * A remote press first tries the active player for that remote type and falls back to
	 * SonarLock's operator. A wireless press passes a null type and so uses only the fallback. If
	 * no operator is found, nothing is selected.
	 */
	private static void pick(
		StabilizerControllerBlockEntity controller,
		RemoteControllerCompat.Type activator, String source
	) {
		try {
			ServerPlayer operator = null;
			if (activator != null) {
				operator = RemoteControlTracker.findActivePlayer(controller, activator);
			}
			if (operator == null) {
				operator = SonarLock.operatorOf(controller);
			}
			if (operator != null) {
				SonarLock.select(operator, controller, source);
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Uses the same condition as session creation, so a session lives only while its controller is
	 * present and configured.
	 */
	private static boolean alive(StabilizerControllerBlockEntity controller) {
		if (controller == null || controller.isRemoved()) {
			return false;
		}
		Level level = controller.getLevel();
		return level != null && SonarSelectInputStore.of(level, controller).configured();
	}

	private static void register(Level level, Session session) {
		// A configuration with only keys and no frequency items never enters the link network.
		if (level == null || level.isClientSide || !session.wireless.hasFrequency()) {
			return;
		}
		try {
			Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, session.wireless);
		} catch (Throwable ignored) {
		}
	}

	private static void unregister(Level level, Session session) {
		if (level == null || level.isClientSide || session == null) {
			return;
		}
		try {
			Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, session.wireless);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * A null controller gives a null level, which the overload treats as nothing to remove.
	 */
	private static void unregister(StabilizerControllerBlockEntity controller, Session session) {
		unregister(controller == null ? null : controller.getLevel(), session);
	}

	/**
	 * Per-controller state: the link endpoint, the stack pair it is registered under, and last
	 * tick's pressed flag for each remote type.
	 */
	private static final class Session {
		private final SonarSelectWireless wireless;
		private ItemStack first = ItemStack.EMPTY;
		private ItemStack second = ItemStack.EMPTY;
		private boolean normalPressed;
		private boolean advancedPressed;

		private Session(SonarSelectWireless wireless) {
			this.wireless = wireless;
		}
	}
}
