/*
 * Declares deferred item and entity-type registers in the "firecontrolcompat" namespace and fills
 * them with round and cartridge items for four medium-cannon munitions, a plain submunition item,
 * and seven projectile entity types. register() must be called first, while the mod is being
 * built, so the holders get bound and the client renderer listener is added. Only after the
 * registry events have run can registerProjectileHandlers() and addToCreativeTab() call get() on
 * the holders. Renderers come from this mod's client package and from the modern-warfare mod, and
 * munition properties come from the modern-warfare handler index.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare;

import com.cytalix.firecontrolcompat.client.AtgmMediumcannonProjectileRenderer;
import com.cytalix.firecontrolcompat.client.SensorFuzedSubmunitionRenderer;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.AtgmMediumcannonProjectile;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.IncendiaryApdsMediumcannonProjectile;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.MetalJetProjectile;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.SapMediumcannonProjectile;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.SensorFuzedMediumcannonProjectile;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.SensorFuzedSubmunition;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.TrafficConeMediumcannonProjectile;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item.AtgmMediumcannonCartridgeItem;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item.AtgmMediumcannonRoundItem;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item.SapMediumcannonCartridgeItem;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item.SapMediumcannonRoundItem;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item.SfmMediumcannonCartridgeItem;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item.SfmMediumcannonRoundItem;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item.TrafficConeMediumcannonCartridgeItem;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item.TrafficConeMediumcannonRoundItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import rbasamoyai.createbigcannons.munitions.config.MunitionPropertiesHandler;

import riftyboi.cbcmodernwarfare.index.CBCModernWarfareMunitionPropertiesHandlers;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonProjectileRenderer;

/**
 * Items and entity types for the modern-warfare medium-cannon munitions, plus their renderers,
 * munition handlers and creative-tab entries.
 */
public final class CbcModernWarfareCompat {
    /**
     * Both registers stay empty in the game until register() attaches them to the mod event bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("firecontrolcompat");

    /**
     * Uses the same namespace as ITEMS, so each entity type ends up under an id like
     * "firecontrolcompat:sap_mediumshell", while the build() strings below carry only the path
     * part.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "firecontrolcompat");

    /**
     * The supplier lambda puts off building the item until the item registry event runs. Each item
     * here gets a fresh default Item.Properties, so any non-default setting has to come from the
     * item class itself.
     */
    public static final DeferredHolder<Item, SapMediumcannonRoundItem> SAP_MEDIUMCANNON_ROUND =
            ITEMS.register("sap_mediumcannon_round",
                    () -> new SapMediumcannonRoundItem(new Item.Properties()));

    /**
     * Paired with the SAP round above. The creative tab lists this cartridge through
     * getCreativeTabCartridgeItem(), not as the bare registered item.
     */
    public static final DeferredHolder<Item, SapMediumcannonCartridgeItem> SAP_MEDIUMCANNON_CARTRIDGE =
            ITEMS.register("sap_mediumcannon_cartridge",
                    () -> new SapMediumcannonCartridgeItem(new Item.Properties()));

    /**
     * Round for the traffic-cone shell, whose entity type gets the inert projectile properties.
     */
    public static final DeferredHolder<Item, TrafficConeMediumcannonRoundItem> TRAFFIC_CONE_MEDIUMCANNON_ROUND =
            ITEMS.register("traffic_cone_mediumcannon_round",
                    () -> new TrafficConeMediumcannonRoundItem(new Item.Properties()));

    /**
     * Cartridge form of the traffic-cone round, listed in the tab straight after it.
     */
    public static final DeferredHolder<Item, TrafficConeMediumcannonCartridgeItem> TRAFFIC_CONE_MEDIUMCANNON_CARTRIDGE =
            ITEMS.register("traffic_cone_mediumcannon_cartridge",
                    () -> new TrafficConeMediumcannonCartridgeItem(new Item.Properties()));

    /**
     * Round for the guided shell. Its entity type is the one with the longer 24-chunk tracking
     * range.
     */
    public static final DeferredHolder<Item, AtgmMediumcannonRoundItem> ATGM_MEDIUMCANNON_ROUND =
            ITEMS.register("atgm_mediumcannon_round",
                    () -> new AtgmMediumcannonRoundItem(new Item.Properties()));

    /**
     * Cartridge form of the ATGM round, also listed through getCreativeTabCartridgeItem().
     */
    public static final DeferredHolder<Item, AtgmMediumcannonCartridgeItem> ATGM_MEDIUMCANNON_CARTRIDGE =
            ITEMS.register("atgm_mediumcannon_cartridge",
                    () -> new AtgmMediumcannonCartridgeItem(new Item.Properties()));

    /**
     * Round for the sensor-fuzed shell, whose entity type shares the HEAP properties and the ATGM
     * renderer.
     */
    public static final DeferredHolder<Item, SfmMediumcannonRoundItem> SFM_MEDIUMCANNON_ROUND =
            ITEMS.register("sfm_mediumcannon_round",
                    () -> new SfmMediumcannonRoundItem(new Item.Properties()));

    /**
     * Cartridge form of the SFM round, and the last entry addToCreativeTab() adds.
     */
    public static final DeferredHolder<Item, SfmMediumcannonCartridgeItem> SFM_MEDIUMCANNON_CARTRIDGE =
            ITEMS.register("sfm_mediumcannon_cartridge",
                    () -> new SfmMediumcannonCartridgeItem(new Item.Properties()));

    /**
     * A plain item. It shares the name "sfm_submunition" with the entity type below, which is
     * allowed because items and entity types use separate registries.
     */
    public static final DeferredHolder<Item, Item> SFM_SUBMUNITION =
            ITEMS.register("sfm_submunition",
                    () -> new Item(new Item.Properties()));

    /**
     * The id passed to build() repeats the registry name; keep the two equal when renaming. Every
     * shell updates each tick and does not receive velocity updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SapMediumcannonProjectile>> SAP_MEDIUMSHELL =
            ENTITY_TYPES.register("sap_mediumshell",
                    () -> EntityType.Builder.<SapMediumcannonProjectile>of(SapMediumcannonProjectile::new, MobCategory.MISC)
                            .sized(0.2F, 0.2F)
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .fireImmune()
                            .setShouldReceiveVelocityUpdates(false)
                            .build("sap_mediumshell"));

    /**
     * Same hitbox, 16-chunk tracking and per-tick updates as the SAP shell. The only difference is
     * the projectile class the factory builds.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrafficConeMediumcannonProjectile>> TRAFFIC_CONE_MEDIUMSHELL =
            ENTITY_TYPES.register("traffic_cone_mediumshell",
                    () -> EntityType.Builder.<TrafficConeMediumcannonProjectile>of(TrafficConeMediumcannonProjectile::new, MobCategory.MISC)
                            .sized(0.2F, 0.2F)
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .fireImmune()
                            .setShouldReceiveVelocityUpdates(false)
                            .build("traffic_cone_mediumshell"));

    /**
     * Tracked from 24 chunks instead of 16, so clients keep seeing the guided shell farther away.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AtgmMediumcannonProjectile>> ATGM_MEDIUMSHELL =
            ENTITY_TYPES.register("atgm_mediumshell",
                    () -> EntityType.Builder.<AtgmMediumcannonProjectile>of(AtgmMediumcannonProjectile::new, MobCategory.MISC)
                            .sized(0.2F, 0.2F)
                            .clientTrackingRange(24)
                            .updateInterval(1)
                            .fireImmune()
                            .setShouldReceiveVelocityUpdates(false)
                            .build("atgm_mediumshell"));

    /**
     * Built with the standard shell settings, but registerRenderers() draws it with the ATGM
     * renderer, not the generic medium-cannon one.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SensorFuzedMediumcannonProjectile>> SFM_MEDIUMSHELL =
            ENTITY_TYPES.register("sfm_mediumshell",
                    () -> EntityType.Builder.<SensorFuzedMediumcannonProjectile>of(SensorFuzedMediumcannonProjectile::new, MobCategory.MISC)
                            .sized(0.2F, 0.2F)
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .fireImmune()
                            .setShouldReceiveVelocityUpdates(false)
                            .build("sfm_mediumshell"));

    /**
     * The hitbox is slightly larger than the shells' 0.2.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SensorFuzedSubmunition>> SFM_SUBMUNITION_ENTITY =
            ENTITY_TYPES.register("sfm_submunition",
                    () -> EntityType.Builder.<SensorFuzedSubmunition>of(SensorFuzedSubmunition::new, MobCategory.MISC)
                            .sized(0.25F, 0.25F)
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .fireImmune()
                            .setShouldReceiveVelocityUpdates(false)
                            .build("sfm_submunition"));

    /**
     * No round or cartridge item in this file refers to this entity type. It still gets a renderer
     * and the inert properties handler.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<IncendiaryApdsMediumcannonProjectile>> INCENDIARY_APDS_MEDIUMSHELL =
            ENTITY_TYPES.register("incendiary_apds_mediumshell",
                    () -> EntityType.Builder.<IncendiaryApdsMediumcannonProjectile>of(IncendiaryApdsMediumcannonProjectile::new, MobCategory.MISC)
                            .sized(0.2F, 0.2F)
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .fireImmune()
                            .setShouldReceiveVelocityUpdates(false)
                            .build("incendiary_apds_mediumshell"));

    /**
     * The smallest hitbox here, with the wider 24-chunk tracking range. It gets a renderer but no
     * munition properties handler.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MetalJetProjectile>> METAL_JET =
            ENTITY_TYPES.register("metal_jet",
                    () -> EntityType.Builder.<MetalJetProjectile>of(MetalJetProjectile::new, MobCategory.MISC)
                            .sized(0.18F, 0.18F)
                            .clientTrackingRange(24)
                            .updateInterval(1)
                            .fireImmune()
                            .setShouldReceiveVelocityUpdates(false)
                            .build("metal_jet"));

    /**
     * Private so the class is used only through its static holders and methods.
     */
    private CbcModernWarfareCompat() {
    }

    /**
     * Must run while the mod is being constructed, before registry events fire; otherwise the
     * holders stay unbound and every get() throws.
     */
    public static void register(IEventBus modEventBus) {
        // Adds the item register's listener to the mod bus, so the supplier lambdas run when the
        // item registry event fires and the item holders bind.
        ITEMS.register(modEventBus);
        // The same for entity types. The entity-type holders resolved in registerRenderers() and
        // registerProjectileHandlers() only become valid after this listener has run.
        ENTITY_TYPES.register(modEventBus);
        // Renderer registration is client-only. On a dedicated server the listener is never added,
        // so registerRenderers() never runs there.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // addListener works out the event type from the method's single parameter,
            // EntityRenderersEvent.RegisterRenderers, so the method signature decides which event
            // triggers it.
            modEventBus.addListener(CbcModernWarfareCompat::registerRenderers);
        }
    }

    /**
     * The holders are resolved here because this event fires after entity registration. The ATGM
     * and SFM shells share one renderer.
     */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each call maps a resolved entity type to a renderer factory.
        // MediumcannonProjectileRenderer comes from the modern-warfare mod and is reused for four
        // of the seven types.
        event.registerEntityRenderer(SAP_MEDIUMSHELL.get(), MediumcannonProjectileRenderer::new);
        event.registerEntityRenderer(TRAFFIC_CONE_MEDIUMSHELL.get(), MediumcannonProjectileRenderer::new);
        // ATGM_MEDIUMSHELL and SFM_MEDIUMSHELL both use this mod's own
        // AtgmMediumcannonProjectileRenderer.
        event.registerEntityRenderer(ATGM_MEDIUMSHELL.get(), AtgmMediumcannonProjectileRenderer::new);
        event.registerEntityRenderer(SFM_MEDIUMSHELL.get(), AtgmMediumcannonProjectileRenderer::new);
        // The submunition is the only type with its own dedicated renderer,
        // SensorFuzedSubmunitionRenderer.
        event.registerEntityRenderer(SFM_SUBMUNITION_ENTITY.get(), SensorFuzedSubmunitionRenderer::new);
        event.registerEntityRenderer(INCENDIARY_APDS_MEDIUMSHELL.get(), MediumcannonProjectileRenderer::new);
        // The metal jet is drawn with the generic medium-cannon renderer even though it gets no
        // munition handler below. Every one of the seven entity types gets a renderer in this
        // method.
        event.registerEntityRenderer(METAL_JET.get(), MediumcannonProjectileRenderer::new);
    }

    /**
     * Must run after entity types are registered, since each get() needs a bound holder. The
     * submunition and the metal jet get no handler here.
     */
    public static void registerProjectileHandlers() {
        // Each call keys a modern-warfare properties handler to one entity type. The SAP shell is
        // keyed to APHE_MEDIUMCANNON, so the properties it reads come from that handler.
        MunitionPropertiesHandler.registerProjectileHandler(SAP_MEDIUMSHELL.get(), CBCModernWarfareMunitionPropertiesHandlers.APHE_MEDIUMCANNON);
        // The traffic-cone shell uses the inert projectile handler, the same one given to the
        // incendiary APDS shell below.
        MunitionPropertiesHandler.registerProjectileHandler(TRAFFIC_CONE_MEDIUMSHELL.get(), CBCModernWarfareMunitionPropertiesHandlers.INERT_MEDIUMCANNON_PROJECTILE);
        // The ATGM and SFM shells share the HEAP properties. The traffic-cone and incendiary APDS
        // shells use the inert ones.
        MunitionPropertiesHandler.registerProjectileHandler(ATGM_MEDIUMSHELL.get(), CBCModernWarfareMunitionPropertiesHandlers.HEAP_MEDIUMCANNON);
        MunitionPropertiesHandler.registerProjectileHandler(SFM_MEDIUMSHELL.get(), CBCModernWarfareMunitionPropertiesHandlers.HEAP_MEDIUMCANNON);
        MunitionPropertiesHandler.registerProjectileHandler(INCENDIARY_APDS_MEDIUMSHELL.get(), CBCModernWarfareMunitionPropertiesHandlers.INERT_MEDIUMCANNON_PROJECTILE);
    }

    /**
     * Rounds are listed as they are, and cartridges through getCreativeTabCartridgeItem(). The
     * plain submunition item is not listed.
     */
    public static void addToCreativeTab(CreativeModeTab.Output output) {
        // accept() appends entries in call order, so the tab shows a round followed by its
        // cartridge for SAP, traffic cone, ATGM and then SFM. Every get() here needs the item
        // registry event to have already run.
        output.accept(SAP_MEDIUMCANNON_ROUND.get());
        // The cartridge item supplies its own tab entry through getCreativeTabCartridgeItem(), so
        // what appears in the tab is whatever that method returns, not the registered cartridge
        // item itself.
        output.accept(SAP_MEDIUMCANNON_CARTRIDGE.get().getCreativeTabCartridgeItem());
        output.accept(TRAFFIC_CONE_MEDIUMCANNON_ROUND.get());
        output.accept(TRAFFIC_CONE_MEDIUMCANNON_CARTRIDGE.get().getCreativeTabCartridgeItem());
        // The guided round and its cartridge sit third in the tab order, before the sensor-fuzed
        // pair.
        output.accept(ATGM_MEDIUMCANNON_ROUND.get());
        output.accept(ATGM_MEDIUMCANNON_CARTRIDGE.get().getCreativeTabCartridgeItem());
        output.accept(SFM_MEDIUMCANNON_ROUND.get());
        output.accept(SFM_MEDIUMCANNON_CARTRIDGE.get().getCreativeTabCartridgeItem());
    }
}
