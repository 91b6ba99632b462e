/*
 * Connects to the silencer tile implementation through reflection, loading its class by name only
 * when the copycats mod is present, so the class is never resolved otherwise. Both entry points
 * call static methods on that class and turn any failure into a logged warning instead of
 * throwing.
 */
package com.cytalix.firecontrolcompat;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public final class SilencerSupport {
    private static final String IMPLEMENTATION = "com.cytalix.firecontrolcompat.compat.copycats.SilencerBlocks";
    private static final String COPYCATS = "copycats";

    private SilencerSupport() {
    }

    /**
     * The reflected tabItems method is cast to a list of items, and each item is passed to the
     * sink in order. A failure partway through leaves the earlier items already accepted and logs
     * a warning. A null sink or absent copycats does nothing.
     */
    public static void acceptTabItems(Consumer<Item> sink) {
        if (sink == null || !FireControlCompat.isModLoaded(COPYCATS)) {
            return;
        }
        try {
            Class<?> silencer = Class.forName(IMPLEMENTATION);
            Method collect = silencer.getMethod("tabItems");
            @SuppressWarnings("unchecked")
            List<Item> items = (List<Item>) collect.invoke(null);
            for (Item item : items) {
                sink.accept(item);
            }
        } catch (Throwable error) {
            FireControlCompat.LOGGER.warn("[firecontrolcompat] silencer tiles unavailable: {}", error.toString());
        }
    }

    /**
     * Passes the mod event bus to the implementation's register method. When copycats is absent,
     * it logs an info line instead of failing.
     */
    public static void register(IEventBus modBus) {
        if (!FireControlCompat.isModLoaded(COPYCATS)) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] copycats is not installed, the silencer tiles are skipped");
            return;
        }
        try {
            Class<?> silencer = Class.forName(IMPLEMENTATION);
            Method register = silencer.getMethod("register", IEventBus.class);
            register.invoke(null, modBus);
            FireControlCompat.LOGGER.info("[firecontrolcompat] silencer tiles registered");
        } catch (Throwable error) {
            FireControlCompat.LOGGER.warn("[firecontrolcompat] silencer tiles unavailable: {}", error.toString());
        }
    }
}
