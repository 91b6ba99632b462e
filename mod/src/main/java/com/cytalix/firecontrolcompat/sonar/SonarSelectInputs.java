/*
 * Drives sonar target picks from player inputs on the server. On each server tick it walks the
 * loaded stabilizer controllers and opens a Session for any controller whose stored select input
 * is configured. It keeps that session's Create redstone link receiver registered on the current
 * frequency pair. It also samples three remote-controller keys and calls pick when a key goes from
 * released to pressed, and the wireless receiver reaches the same pick path through its callback.
 * Sessions sit in an identity map keyed by controller and are dropped, with their link
 * unregistered, once the controller is removed, loses its level or is no longer configured.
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
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "firecontrolcompat")
public final class SonarSelectInputs {
    /**
     * With a period of 1 the modulo check passes on every tick; a larger value would sample keys
     * and frequency changes less often, so short presses between samples could be missed.
     */
    private static final int PERIOD = 1;
    private static final String SOURCE_WIRELESS = "wireless";
    private static final String SOURCE_REMOTE = "remote";
    private static final String SOURCE_REMOTE_ADVANCED = "remote_advanced";
    private static final String SOURCE_WIRELESS_CONTROLLER = "wireless_controller";

    /**
     * Keyed by object identity, so a new block entity at the same position gets a fresh session;
     * the map is only read and written inside the tick methods below.
     */
    private static final Map<StabilizerControllerBlockEntity, Session> SESSIONS = new IdentityHashMap<>();

    private SonarSelectInputs() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server == null || (server.getTickCount() % PERIOD) != 0) {
            return;
        }
        // Any throwable from the whole pass is swallowed, so a failure here never escapes the
        // server tick event.
        try {
            tick();
        } catch (Throwable ignored) {
        }
    }

    private static void tick() {
        for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            // The per-controller try keeps one failing controller from skipping the remaining
            // controllers and the cleanup loop that follows.
            try {
                tick(controller);
            } catch (Throwable ignored) {
            }
        }
        // Cleanup runs after every controller has been ticked and removes through the iterator, so
        // the map can shrink while it is walked; the link is unregistered first because nothing
        // else holds the session once its entry is gone.
        Iterator<Map.Entry<StabilizerControllerBlockEntity, Session>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<StabilizerControllerBlockEntity, Session> entry = iterator.next();
            if (!alive(entry.getKey())) {
                unregister(entry.getKey(), entry.getValue());
                iterator.remove();
            }
        }
    }

    private static void tick(StabilizerControllerBlockEntity controller) {
        if (controller == null || controller.isRemoved() || controller.getLevel() == null) {
            return;
        }
        Level level = controller.getLevel();
        if (level.isClientSide) {
            return;
        }
        SonarSelectInputStore.Input input = SonarSelectInputStore.of(level, controller);
        Session session = SESSIONS.get(controller);
        if (session == null) {
            // No session is opened until inputs are configured, so an unconfigured controller
            // costs only the store lookup each tick.
            if (!input.configured()) {
                return;
            }
            // The receiver's callback goes to wireless(controller), so a signal on the link
            // frequency ends in a pick with no remote type.
            session = new Session(new SonarSelectWireless(controller, () -> wireless(controller)));
            SESSIONS.put(controller, session);
        }
        holdFrequency(controller, session, input);
        watch(controller, session, input);
    }

    private static void holdFrequency(StabilizerControllerBlockEntity controller, Session session,
            SonarSelectInputStore.Input input) {
        // The controller's own pair wins; the stored frequency is used only when it is empty.
        ItemStack[] pair = SonarRedstonePair.of(controller);
        // Stored items are used only when both controller slots are empty: pair {empty, empty}
        // takes both stored items, while pair {A, empty} gives first A and second empty, and the
        // stored items are ignored.
        ItemStack first = pair[0].isEmpty() && pair[1].isEmpty() ? input.first() : pair[0];
        ItemStack second = pair[0].isEmpty() && pair[1].isEmpty() ? input.second() : pair[1];
        // Matching against the copies saved at the last change means an unchanged pair causes no
        // network churn; a new session starts at EMPTY/EMPTY, so an all-empty pair returns here
        // and never registers.
        if (ItemStack.matches(first, session.first) && ItemStack.matches(second, session.second)) {
            return;
        }

        Level level = controller.getLevel();
        // Removal happens under the old frequency and registration under the new one, so the
        // receiver is never left listed under a stale pair.
        unregister(level, session);
        session.wireless.setFrequency(true, first);
        session.wireless.setFrequency(false, second);
        // Copies are kept so later changes to the controller's or the store's stacks cannot alter
        // the remembered pair.
        session.first = first.copy();
        session.second = second.copy();
        register(level, session);
        FireControlCompat.LOGGER.info("[firecontrolcompat] sonar redstone: source=create freq={} listening={} controller={}",
                SonarRedstonePair.describe(first, second),
                session.wireless.hasFrequency(), controller.getBlockPos().toShortString());
    }

    private static void watch(StabilizerControllerBlockEntity controller, Session session,
            SonarSelectInputStore.Input input) {
        Level level = controller.getLevel();
        // Each result is written back into the session so the next tick can compare against it and
        // detect a fresh press.
        session.normalPressed = watch(controller, level, RemoteControllerCompat.Type.NORMAL,
                input.normalKey(), session.normalPressed, SOURCE_REMOTE);
        session.advancedPressed = watch(controller, level, RemoteControllerCompat.Type.ADVANCED,
                input.advancedKey(), session.advancedPressed, SOURCE_REMOTE_ADVANCED);
        session.wirelessPressed = watch(controller, level, RemoteControllerCompat.Type.WIRELESS,
                input.wirelessKey(), session.wirelessPressed, SOURCE_WIRELESS_CONTROLLER);
    }

    private static boolean watch(StabilizerControllerBlockEntity controller, Level level,
            RemoteControllerCompat.Type type, String key, boolean old, String source) {
        boolean pressed = false;
        // A missing level, a null or empty key, or unavailable drive-by-wire support forces false,
        // which also resets the edge state.
        if (level != null && key != null && !key.isEmpty() && DriveByWireCompat.isAvailable()) {
            try {
                BindingRef remote = controller.getBinding(RemoteTerminalDetector.slotFor(type));
                // Requires a binding in the slot for this remote type and a terminal present, then
                // accepts either a positive signal for the key at the bound position or a press
                // recorded by the input tracker.
                pressed = remote != null && RemoteTerminalDetector.hasTerminal(controller, level, type)
                        && (DriveByWireCompat.signal(DriveByWireCompat.signals(level, remote.pos()), key) > 0
                        || RemoteInputTracker.isPressed(controller, type, key));
            } catch (Throwable ignored) {
                // An exception counts as released.
                pressed = false;
            }
        }
        // Fires only on a false-to-true change: holding a key for 20 ticks picks once, and a
        // release followed by a new press picks again.
        if (pressed && !old) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] sonar pick ({}) key={}", source, key);
            pick(controller, type, source);
        }
        return pressed;
    }

    private static void wireless(StabilizerControllerBlockEntity controller) {
        FireControlCompat.LOGGER.info("[firecontrolcompat] sonar pick ({})", SOURCE_WIRELESS);
        // Passing a null type skips the active-player lookup in pick, so wireless picks go
        // straight to the controller's operator.
        pick(controller, null, SOURCE_WIRELESS);
    }

    private static void pick(StabilizerControllerBlockEntity controller,
                             RemoteControllerCompat.Type type, String source) {
        try {
            ServerPlayer player = null;
            // The player is the active remote user for this type if one exists, otherwise the
            // operator; if neither is found, the pick is silently dropped.
            if (type != null) {
                player = RemoteControlTracker.findActivePlayer(controller, type);
            }
            if (player == null) {
                player = SonarLock.operatorOf(controller);
            }
            if (player != null) {
                SonarLock.select(player, controller, source);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean alive(StabilizerControllerBlockEntity controller) {
        if (controller == null || controller.isRemoved() || controller.getLevel() == null) {
            return false;
        }
        // Uses the same configured check that opens a session, so clearing the inputs tears the
        // session down on the next cleanup pass.
        return SonarSelectInputStore.of(controller.getLevel(), controller).configured();
    }

    private static void register(Level level, Session session) {
        // A receiver with no frequency is never added, which matches holdFrequency skipping the
        // all-empty pair.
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

    private static void unregister(StabilizerControllerBlockEntity controller, Session session) {
        unregister(controller == null ? null : controller.getLevel(), session);
    }

    /**
     * Per-controller state: the link receiver, the frequency pair last registered, and each remote
     * key's pressed state from the previous tick.
     */
    private static final class Session {
        private final SonarSelectWireless wireless;
        private ItemStack first = ItemStack.EMPTY;
        private ItemStack second = ItemStack.EMPTY;
        private boolean normalPressed;
        private boolean advancedPressed;
        private boolean wirelessPressed;

        private Session(SonarSelectWireless wireless) {
            this.wireless = wireless;
        }
    }
}
