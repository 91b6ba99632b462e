package com.cytalix.firecontrolcompat;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point: joins its registries, payloads and config to the loader.
 */
@Mod(FireControlCompat.MODID)
public final class FireControlCompat {
    public static final String MODID = "firecontrolcompat";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public FireControlCompat(IEventBus modBus, ModContainer container) {
        LOGGER.info("[firecontrolcompat] loading");
    }

    public static boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }
}
