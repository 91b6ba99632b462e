/*
 * Reaches the optional vestalihy mod's steering controls through reflection, so this code still
 * loads and runs without that mod. The first call to available() or reason() runs probe() once,
 * which looks up four KeyMapping fields and the steer packet's four-boolean constructor and caches
 * them. key() and send() then read those caches. Because send() never probes on its own, it
 * returns false until available() or reason() has succeeded.
 */
package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.FireControlCompat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public final class VestalihySteerApi {
    public static final String VESTALIHY = "vestalihy";

    private static final String KEYBINDS_CLASS = "com.vestalihy.client.Keybinds";
    private static final String PACKET_CLASS = "com.vestalihy.network.MalyutkaSteerPacket";
    private static final String[] KEY_FIELDS = {"CONTROL_LEFT", "CONTROL_RIGHT", "CONTROL_UP", "CONTROL_DOWN"};

    /**
     * Probe result: 0 means not yet probed, 1 means the keybinds and packet were both found, and 2
     * means the mod is absent or its API did not match. Once it is nonzero it never changes.
     */
    private static int state;
    private static String reason = "not-probed";
    /**
     * Filled in KEY_FIELDS order, so index 0 is left, 1 right, 2 up and 3 down.
     */
    private static final KeyMapping[] KEYS = new KeyMapping[KEY_FIELDS.length];
    private static Constructor<?> packetConstructor;
    /**
     * Makes sure only the first send failure is logged, however many later sends fail.
     */
    private static final AtomicBoolean SEND_FAILURE_LOGGED = new AtomicBoolean(false);

    private VestalihySteerApi() {
    }

    public static boolean available() {
        return probe() == 1;
    }

    public static String reason() {
        return probe() == 1 ? "ok" : reason;
    }

    /**
     * Returns null for any slot a successful probe has not filled. An index outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static KeyMapping key(int index) {
        return KEYS[index];
    }

    public static boolean send(boolean left, boolean right, boolean forward, boolean back) {
        Constructor<?> constructor = packetConstructor;
        if (constructor == null) {
            return false;
        }
        try {
            // Arguments go in the order left, right, forward, back, matching the four boolean
            // parameters looked up in probe().
            var payload = (CustomPacketPayload) constructor.newInstance(left, right, forward, back);
            PacketDistributor.sendToServer(payload);
            return true;
        } catch (Throwable throwable) {
            if (SEND_FAILURE_LOGGED.compareAndSet(false, true)) {
                FireControlCompat.LOGGER.info("vestalihy: steer send failed error={}", describe(throwable));
            }
            return false;
        }
    }

    /**
     * Synchronized so concurrent first callers share one probe. Setting state to 2 up front means
     * an early return leaves a cached failure, and the lookup is not retried.
     */
    private static synchronized int probe() {
        if (state != 0) {
            return state;
        }
        state = 2;
        if (!FireControlCompat.isModLoaded(VESTALIHY)) {
            reason = "mod-absent";
            FireControlCompat.LOGGER.info("vestalihy: steer skipped reason={}", reason);
            return state;
        }
        try {
            Class<?> keybindsClass = Class.forName(KEYBINDS_CLASS);
            for (int i = 0; i < KEY_FIELDS.length; i++) {
                // getField finds only public fields, and get(null) below needs them to be static.
                Field field = keybindsClass.getField(KEY_FIELDS[i]);
                if (!KeyMapping.class.isAssignableFrom(field.getType())) {
                    throw new NoSuchFieldException(KEY_FIELDS[i] + " is " + field.getType().getName());
                }
                Object key = field.get(null);
                if (!(key instanceof KeyMapping keyMapping)) {
                    throw new NoSuchFieldException(KEY_FIELDS[i] + " is null");
                }
                KEYS[i] = keyMapping;
            }

            Class<?> packetClass = Class.forName(PACKET_CLASS);
            if (!CustomPacketPayload.class.isAssignableFrom(packetClass)) {
                throw new NoSuchMethodException(PACKET_CLASS + " is not a CustomPacketPayload");
            }
            // TYPE and STREAM_CODEC are only checked for existence. If either is missing,
            // NoSuchFieldException fails the probe.
            packetClass.getField("TYPE");
            packetClass.getField("STREAM_CODEC");
            packetConstructor = packetClass.getDeclaredConstructor(boolean.class, boolean.class, boolean.class, boolean.class);
            reason = "ok";
            state = 1;
        } catch (Throwable throwable) {
            reason = "api-missing:" + describe(throwable);
            packetConstructor = null;
            state = 2;
            FireControlCompat.LOGGER.info("vestalihy: steer skipped reason={}", reason);
        }
        return state;
    }

    /**
     * Builds a short log label from the exception's simple class name plus up to 120 characters of
     * its message, with newlines turned to spaces. A null or blank message gives just the name,
     * such as "ClassNotFoundException".
     */
    private static String describe(Throwable throwable) {
        String message = throwable.getMessage();
        String simpleName = throwable.getClass().getSimpleName();
        if (message == null || message.isBlank()) {
            return simpleName;
        }
        if (message.length() > 120) {
            message = message.substring(0, 120);
        }
        return simpleName + ":" + message.replace('\n', ' ');
    }
}
