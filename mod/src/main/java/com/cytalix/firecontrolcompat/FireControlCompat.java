/*
 * Sets the mod up at load time. The loader builds this class once with the mod event bus and
 * container. The constructor binds each subsystem's registries to the mod bus, adds gameplay
 * listeners to the game-wide NeoForge bus and queues common-setup work. It also has payload types
 * registered when the loader asks for them. Alongside this, it times startup with StartupProbe:
 * the constructor itself, the common-setup listeners between a highest- and a lowest-priority
 * listener, and the registry events from the first one on. Lead settings are re-read from config
 * whenever the config they belong to loads or reloads.
 */
package com.cytalix.firecontrolcompat;

import com.cytalix.firecontrolcompat.compat.cbcbigcannon.CbcBigCannonCompat;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;
import com.cytalix.firecontrolcompat.compat.yuushya.YuushyaBigCannonCompat;
import com.cytalix.firecontrolcompat.crate.AmmoCrateRegistry;
import com.cytalix.firecontrolcompat.deco.DecoRegistry;
import com.cytalix.firecontrolcompat.laser.LaserRoundTickets;
import com.cytalix.firecontrolcompat.network.BeamLaunchModePayload;
import com.cytalix.firecontrolcompat.network.BeamLaunchModeSyncPayload;
import com.cytalix.firecontrolcompat.network.ControllerLeadPayload;
import com.cytalix.firecontrolcompat.network.ControllerLeadSyncPayload;
import com.cytalix.firecontrolcompat.network.LaserCodePayload;
import com.cytalix.firecontrolcompat.network.LeadSettingsPayload;
import com.cytalix.firecontrolcompat.network.OpticalBlockLockPayload;
import com.cytalix.firecontrolcompat.network.RadarNamePayload;
import com.cytalix.firecontrolcompat.network.RadarNameSyncPayload;
import com.cytalix.firecontrolcompat.network.RadarThreatLabelPayload;
import com.cytalix.firecontrolcompat.network.SeekerHudPayload;
import com.cytalix.firecontrolcompat.network.SonarSelectBindPayload;
import com.cytalix.firecontrolcompat.network.SonarSessionPayload;
import com.cytalix.firecontrolcompat.network.SonarSettingsPayload;
import com.cytalix.firecontrolcompat.network.SonarSettingsSyncPayload;
import com.cytalix.firecontrolcompat.network.SpyglassMarkClientPayload;
import com.cytalix.firecontrolcompat.network.SpyglassMarkPayload;
import com.cytalix.firecontrolcompat.network.StrikePointPayload;
import com.cytalix.firecontrolcompat.network.TorpedoSettingsPayload;
import com.cytalix.firecontrolcompat.network.YuushyaCannonTypePayload;
import com.cytalix.firecontrolcompat.sonar.SonarBinding;
import com.cytalix.firecontrolcompat.sonar.SonarBlocks;
import com.cytalix.firecontrolcompat.sonar.SonarBlueprintCompat;
import com.cytalix.firecontrolcompat.underwater.AcousticTorpedoes;
import com.cytalix.firecontrolcompat.underwater.TorpedoDecoy;
import com.cytalix.firecontrolcompat.underwater.TorpedoTubeBinding;
import com.cytalix.firecontrolcompat.underwater.WireGuidedTorpedoes;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point: joins its registries, payloads and config to the loader.
 */
@Mod(FireControlCompat.MODID)
public final class FireControlCompat {
    public static final String MODID = "firecontrolcompat";
    /**
     * Shared by other classes, such as the heavy silo launcher, for their log lines.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    /**
     * Nothing here does the mod's real work directly: each call only registers suppliers or adds
     * listeners, and the work runs later as the loader fires each event.
     */
    public FireControlCompat(IEventBus modBus, ModContainer container) {
        StartupProbe.begin(); // the constructor's cost is measured from here
        // constructing holds the probe's reading at entry; StartupProbe.stage receives it at the
        // end to report the constructor stage.
        long constructing = StartupProbe.tick();
        LOGGER.info("[firecontrolcompat] loading");
        // Computer settings, stores, laser spots, strike terminal
        FireControlLeadSettings.register(container);
        // ModConfigEvent fires for each of the mod's configs. Both the first load and later
        // reloads therefore go through loadLeadSettings, which drops configs that are not the lead
        // settings' own.
        modBus.addListener(ModConfigEvent.Loading.class, e -> loadLeadSettings(e.getConfig()));
        modBus.addListener(ModConfigEvent.Reloading.class, e -> loadLeadSettings(e.getConfig()));
        StrikeTerminalRegistry.register(modBus);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, RadarNameStore::onPlayerLoggedIn);
        // EntityJoinLevelEvent fires for every entity joining any level, on both logical sides, so
        // LaserRoundTickets.adopt sees each one.
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, e -> LaserRoundTickets.adopt(e.getEntity()));
        // IFF: the radar emitters seen
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> ControllerTracker.loadedControllers().stream()
                .filter(StabilizerControllerBlockEntity::isRadarActive).forEach(RadarEmitters::remember));
        // Missiles and launchers
        BeamMissileRegistry.register(modBus);
        NevaLauncher.register(modBus);
        // Sonar, acoustics, silencers
        SonicPulse.register(modBus);
        SilencerSupport.register(modBus);
        SonarBlocks.register(modBus);
        // Common setup runs listeners in parallel. enqueueWork defers the task to the main thread
        // after the event, and every setup step in this constructor goes through it.
        modBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(SonarBlueprintCompat::register));
        // This and TorpedoTubeBinding each receive every block right-click on the game bus, on
        // both logical sides.
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, SonarBinding::handle);
        // Torpedoes and decoys
        AcousticTorpedoes.register(modBus);
        WireGuidedTorpedoes.register(modBus);
        TorpedoDecoy.register(modBus);
        // Each torpedo kind's initialize and registerProjectileHandlers are queued as separate
        // main-thread tasks from their own setup listeners.
        modBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(AcousticTorpedoes::initialize));
        modBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(AcousticTorpedoes::registerProjectileHandlers));
        modBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(WireGuidedTorpedoes::initialize));
        modBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(WireGuidedTorpedoes::registerProjectileHandlers));
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, TorpedoTubeBinding::handle);
        // Cannon munitions, Yuushya barrels, decorations
        CbcModernWarfareCompat.register(modBus);
        CbcBigCannonCompat.register(modBus);
        YuushyaBigCannonCompat.register(modBus);
        DecoRegistry.register(modBus);
        // Of the cannon integrations, only the CBC big-cannon compat queues both steps. The
        // modern-warfare compat queues only projectile handlers, and the Yuushya compat only
        // initialize.
        modBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(CbcBigCannonCompat::initialize));
        modBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(CbcBigCannonCompat::registerProjectileHandlers));
        modBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(CbcModernWarfareCompat::registerProjectileHandlers));
        modBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(YuushyaBigCannonCompat::initialize));
        // Ammo crates
        AmmoCrateRegistry.register(modBus);
        // Startup cost
        StartupProbe.stage("constructor", constructing);
        StartupProbe.classInfo();
        // A one-element array lets the two lambdas below share a mutable start value, because a
        // lambda can capture only effectively final locals.
        long[] setup = new long[1];
        // HIGHEST runs before this mod's other setup listeners and LOWEST after them, so the setup
        // stage spans those listeners. It does not span the work they enqueue, which runs after
        // the event.
        modBus.addListener(EventPriority.HIGHEST, FMLCommonSetupEvent.class, e -> setup[0] = StartupProbe.tick());
        modBus.addListener(EventPriority.LOWEST, FMLCommonSetupEvent.class, e -> StartupProbe.stage("setup", setup[0]));
        // The registry stage runs from the first registry event to the end of the latest one.
        long[] registry = new long[1];
        // RegisterEvent fires once per registry, so only the first event stores a start; 0 marks
        // the start as not yet taken.
        modBus.addListener(EventPriority.HIGHEST, RegisterEvent.class, e -> {
            if (registry[0] == 0L) {
                registry[0] = StartupProbe.tick();
            }
        });
        // This reports after every registry event, each time measured from the first event's
        // start. For example, with three registries the third report covers all three, and that
        // last report is the whole registry stage.
        modBus.addListener(EventPriority.LOWEST, RegisterEvent.class, e -> StartupProbe.stage("registry", registry[0]));
        modBus.addListener(RegisterPayloadHandlersEvent.class, FireControlCompat::registerPayloads);
    }

    /**
     * The loader calls this once with its payload registration event. A payload type has to be
     * registered before either side can send it, so every payload the mod sends is listed here.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        BeamLaunchModePayload.register(event);
        BeamLaunchModeSyncPayload.register(event);
        ControllerLeadPayload.register(event);
        ControllerLeadSyncPayload.register(event);
        LaserCodePayload.register(event);
        LeadSettingsPayload.register(event);
        RadarNamePayload.register(event);
        RadarNameSyncPayload.register(event);
        RadarThreatLabelPayload.register(event);
        StrikePointPayload.register(event);
        OpticalBlockLockPayload.register(event);
        SeekerHudPayload.register(event);
        SonarSelectBindPayload.register(event);
        SonarSessionPayload.register(event);
        SonarSettingsPayload.register(event);
        SonarSettingsSyncPayload.register(event);
        TorpedoSettingsPayload.register(event);
        YuushyaCannonTypePayload.register(event);
        SpyglassMarkClientPayload.register(event);
        SpyglassMarkPayload.register(event);
    }

    /** The common config's lead settings are adopted when that config loads or reloads. */
    private static void loadLeadSettings(ModConfig config) {
        // A config whose spec is not a ModConfigSpec is ignored, and owns filters out the mod's
        // other specs. Only a match copies the loaded values into the lead settings.
        if (config.getSpec() instanceof ModConfigSpec spec && FireControlLeadSettings.owns(spec)) {
            FireControlLeadSettings.loadFromConfig();
        }
    }

    /**
     * Answers from the loader's ModList by mod id, for example when optional integrations check
     * for their target mod.
     */
    public static boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }
}
