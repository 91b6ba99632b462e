package com.cytalix.firecontrolcompat;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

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
        // Area 2: computer settings, stores, laser, strike terminal
        // Area 3: IFF, seats, optical lock, pod view, HUD labels
        // Area 4: missile entities, items, registry, renderers
        // Area 5: launchers, racks, AA fire, seekers
        // Area 6: mathematical missiles and interception
        // Area 7: sonar, acoustics, silencers
        // Area 8: torpedoes and decoys
        // Area 9: cannon munitions, Yuushya barrels, decorations
        // Area 10: maid operators, ammo crates, spyglass marks
        // Area 11: Vestalihy launchers
        // Area 12: blueprint and region export
        // Area 13: startup probe
        modBus.addListener(RegisterPayloadHandlersEvent.class, FireControlCompat::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Area 2
        // Area 3
        // Area 4
        // Area 5
        // Area 6
        // Area 7
        // Area 8
        // Area 9
        // Area 10
        // Area 11
        // Area 12
        // Area 13
    }

    public static boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }
}
