package com.cytalix.firecontrolcompat.blueprint.capture;

import java.lang.reflect.Method;

/**
 * Probe for the capture hooks in the render classes: a class counts as hooked when
 * it declares a method whose name carries both {@code firecontrolcompat} and
 * {@code capture}.
 */
public final class CaptureHooks {

    public static final String BUFFER_SOURCE =
            "net.minecraft.client.renderer.MultiBufferSource$BufferSource";
    public static final String ENTITY_DISPATCHER =
            "net.minecraft.client.renderer.entity.EntityRenderDispatcher";
    public static final String BLOCK_ENTITY_DISPATCHER =
            "net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher";

    private static final String MARKER = "firecontrolcompat";

    /**
     * Null until the first probe; each cached flag is then fixed for the life of the class, so a
     * hook that appears later is not seen.
     */
    private static Boolean bufferSource;
    private static Boolean entityDispatcher;
    private static Boolean blockEntityDispatcher;

    private CaptureHooks() {}

    public static boolean bufferSourceHooked() {
        if (bufferSource == null) bufferSource = carriesHook(BUFFER_SOURCE);
        return bufferSource;
    }

    public static boolean entityDispatcherHooked() {
        if (entityDispatcher == null) entityDispatcher = carriesHook(ENTITY_DISPATCHER);
        return entityDispatcher;
    }

    public static boolean blockEntityDispatcherHooked() {
        if (blockEntityDispatcher == null) blockEntityDispatcher = carriesHook(BLOCK_ENTITY_DISPATCHER);
        return blockEntityDispatcher;
    }

    /**
     * "buffer-source" when {@code BufferSource} carries a hook, else "dispatcher" when
     * either dispatcher does, else "none".
     */
    public static String expectedMode() {
        // Buffer-source wins even when the dispatchers are hooked as well.
        if (bufferSourceHooked()) return "buffer-source";
        if (entityDispatcherHooked() || blockEntityDispatcherHooked()) return "dispatcher";
        return "none";
    }

    /** One line for the run log. */
    public static String describe() {
        return "getBuffer=" + flag(bufferSourceHooked())
                + " entity=" + flag(entityDispatcherHooked())
                + " block-entity=" + flag(blockEntityDispatcherHooked())
                + " mode=" + expectedMode();
    }

    /**
     * Any failure, including a class that cannot be loaded, counts as not hooked.
     */
    private static boolean carriesHook(String className) {
        try {
            Class<?> owner = load(className);
            if (owner == null) return false;
            // A hooked class declares a method named with both the marker and "capture".
            for (Method method : owner.getDeclaredMethods()) {
                String name = method.getName();
                if (name != null && name.contains(MARKER) && name.contains("capture")) return true;
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Number of methods declared by the class, or -1 when it cannot be loaded. */
    public static int methodCount(String className) {
        try {
            Class<?> owner = load(className);
            // -1 separates "cannot load" from a class that declares no methods (0).
            return owner == null ? -1 : owner.getDeclaredMethods().length;
        } catch (Throwable e) {
            return -1;
        }
    }

    private static Class<?> load(String className) {
        try {
            // initialize=false loads the class without running its static initialisers, through
            // this class's own loader.
            return Class.forName(className, false, CaptureHooks.class.getClassLoader());
        } catch (Throwable e) {
            return null;
        }
    }

    private static String flag(boolean value) { return value ? "true" : "false"; }
}
