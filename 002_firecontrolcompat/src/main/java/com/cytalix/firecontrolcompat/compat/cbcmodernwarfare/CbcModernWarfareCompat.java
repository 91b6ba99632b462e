/*
 * Registers this mod's medium-cannon rounds, cartridges and projectile entity types under the
 * firecontrolcompat namespace, and wires them into Create Big Cannons. The work happens in a fixed
 * order. register attaches both deferred registers to the mod event bus and, on the client only,
 * adds the renderer listener. Once the registries are filled, registerProjectileHandlers and
 * addToCreativeTab resolve the holders with get(). Calling either of those earlier would try to
 * resolve a holder that is not yet bound.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare;

import com.cytalix.firecontrolcompat.client.AtgmMediumcannonProjectileRenderer;
import com.cytalix.firecontrolcompat.client.SensorFuzedSubmunitionRenderer;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.AtgmMediumcannonProjectile;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.IncendiaryApdsMediumcannonProjectile;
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

public final class CbcModernWarfareCompat {
    /**
     * Both registers use the same namespace string, so every id below resolves as
     * firecontrolcompat:<name>.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("firecontrolcompat");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "firecontrolcompat");

    public static final DeferredHolder<Item, SapMediumcannonRoundItem> SAP_MEDIUMCANNON_ROUND =
            ITEMS.register("sap_mediumcannon_round", () -> new SapMediumcannonRoundItem(new Item.Properties()));

    public static final DeferredHolder<Item, SapMediumcannonCartridgeItem> SAP_MEDIUMCANNON_CARTRIDGE =
            ITEMS.register("sap_mediumcannon_cartridge", () -> new SapMediumcannonCartridgeItem(new Item.Properties()));

    public static final DeferredHolder<Item, TrafficConeMediumcannonRoundItem> TRAFFIC_CONE_MEDIUMCANNON_ROUND =
            ITEMS.register("traffic_cone_mediumcannon_round", () -> new TrafficConeMediumcannonRoundItem(new Item.Properties()));

    public static final DeferredHolder<Item, TrafficConeMediumcannonCartridgeItem> TRAFFIC_CONE_MEDIUMCANNON_CARTRIDGE =
            ITEMS.register("traffic_cone_mediumcannon_cartridge", () -> new TrafficConeMediumcannonCartridgeItem(new Item.Properties()));

    public static final DeferredHolder<Item, AtgmMediumcannonRoundItem> ATGM_MEDIUMCANNON_ROUND =
            ITEMS.register("atgm_mediumcannon_round", () -> new AtgmMediumcannonRoundItem(new Item.Properties()));

    public static final DeferredHolder<Item, AtgmMediumcannonCartridgeItem> ATGM_MEDIUMCANNON_CARTRIDGE =
            ITEMS.register("atgm_mediumcannon_cartridge", () -> new AtgmMediumcannonCartridgeItem(new Item.Properties()));

    public static final DeferredHolder<Item, SfmMediumcannonRoundItem> SFM_MEDIUMCANNON_ROUND =
            ITEMS.register("sfm_mediumcannon_round", () -> new SfmMediumcannonRoundItem(new Item.Properties()));

    public static final DeferredHolder<Item, SfmMediumcannonCartridgeItem> SFM_MEDIUMCANNON_CARTRIDGE =
            ITEMS.register("sfm_mediumcannon_cartridge", () -> new SfmMediumcannonCartridgeItem(new Item.Properties()));

    /**
     * This is a plain Item with no subclass. It shares the path sfm_submunition with the entity
     * type below, which does not clash because items and entity types live in separate registries.
     */
    public static final DeferredHolder<Item, Item> SFM_SUBMUNITION =
            ITEMS.register("sfm_submunition", () -> new Item(new Item.Properties()));

    /**
     * Every projectile type below uses the same builder chain. It sets a 0.2 hitbox, a client
     * tracking range in chunks, updates every tick and no velocity packets, so clients see the
     * entity's position each tick without receiving separate motion updates. The string passed to
     * build matches the registration name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SapMediumcannonProjectile>> SAP_MEDIUMSHELL =
            ENTITY_TYPES.register("sap_mediumshell", () -> EntityType.Builder.of(SapMediumcannonProjectile::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .setShouldReceiveVelocityUpdates(false)
                    .build("sap_mediumshell"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrafficConeMediumcannonProjectile>> TRAFFIC_CONE_MEDIUMSHELL =
            ENTITY_TYPES.register("traffic_cone_mediumshell", () -> EntityType.Builder.of(TrafficConeMediumcannonProjectile::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .setShouldReceiveVelocityUpdates(false)
                    .build("traffic_cone_mediumshell"));

    /**
     * This is the one type with a tracking range of 24 instead of 16, so clients keep it in view
     * from farther away than the other shells.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AtgmMediumcannonProjectile>> ATGM_MEDIUMSHELL =
            ENTITY_TYPES.register("atgm_mediumshell", () -> EntityType.Builder.of(AtgmMediumcannonProjectile::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F)
                    .clientTrackingRange(24)
                    .updateInterval(1)
                    .fireImmune()
                    .setShouldReceiveVelocityUpdates(false)
                    .build("atgm_mediumshell"));

    public static final DeferredHolder<EntityType<?>, EntityType<SensorFuzedMediumcannonProjectile>> SFM_MEDIUMSHELL =
            ENTITY_TYPES.register("sfm_mediumshell", () -> EntityType.Builder.of(SensorFuzedMediumcannonProjectile::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .setShouldReceiveVelocityUpdates(false)
                    .build("sfm_mediumshell"));

    /**
     * The submunition's hitbox is slightly larger than the shells' hitbox, at 0.25 instead of 0.2.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SensorFuzedSubmunition>> SFM_SUBMUNITION_ENTITY =
            ENTITY_TYPES.register("sfm_submunition", () -> EntityType.Builder.of(SensorFuzedSubmunition::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .setShouldReceiveVelocityUpdates(false)
                    .build("sfm_submunition"));

    public static final DeferredHolder<EntityType<?>, EntityType<IncendiaryApdsMediumcannonProjectile>> INCENDIARY_APDS_MEDIUMSHELL =
            ENTITY_TYPES.register("incendiary_apds_mediumshell", () -> EntityType.Builder.of(IncendiaryApdsMediumcannonProjectile::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .setShouldReceiveVelocityUpdates(false)
                    .build("incendiary_apds_mediumshell"));

    /**
     * This class holds only static registration state and is never instantiated.
     */
    private CbcModernWarfareCompat() {
    }

    /**
     * Must be called with the mod event bus during mod construction, before registry events fire;
     * otherwise none of the holders in this class ever become bound.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        ENTITY_TYPES.register(modEventBus);
        // The renderer listener is added only on the physical client, so a dedicated server never
        // loads the client renderer classes referenced in registerRenderers.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(CbcModernWarfareCompat::registerRenderers);
        }
    }

    /**
     * Runs when the client fires the renderer registration event. SAP, traffic cone and incendiary
     * APDS shells share MediumcannonProjectileRenderer from CBC Modern Warfare. The ATGM and SFM
     * shells share this mod's ATGM renderer, and the submunition gets its own renderer.
     */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(SAP_MEDIUMSHELL.get(), MediumcannonProjectileRenderer::new);
        event.registerEntityRenderer(TRAFFIC_CONE_MEDIUMSHELL.get(), MediumcannonProjectileRenderer::new);
        event.registerEntityRenderer(ATGM_MEDIUMSHELL.get(), AtgmMediumcannonProjectileRenderer::new);
        event.registerEntityRenderer(SFM_MEDIUMSHELL.get(), AtgmMediumcannonProjectileRenderer::new);
        event.registerEntityRenderer(SFM_SUBMUNITION_ENTITY.get(), SensorFuzedSubmunitionRenderer::new);
        event.registerEntityRenderer(INCENDIARY_APDS_MEDIUMSHELL.get(), MediumcannonProjectileRenderer::new);
    }

    /**
     * Maps each shell entity type to a munition-properties handler that already exists in CBC
     * Modern Warfare, instead of defining new ones. SAP uses the APHE handler, the ATGM and SFM
     * shells share the HEAP handler, and the traffic cone and incendiary APDS shells share the
     * inert handler. The submunition entity type is not given a handler here. Each get() requires
     * the entity type registry to have been populated already.
     */
    public static void registerProjectileHandlers() {
        MunitionPropertiesHandler.registerProjectileHandler(
                SAP_MEDIUMSHELL.get(),
                CBCModernWarfareMunitionPropertiesHandlers.APHE_MEDIUMCANNON
        );
        MunitionPropertiesHandler.registerProjectileHandler(
                TRAFFIC_CONE_MEDIUMSHELL.get(),
                CBCModernWarfareMunitionPropertiesHandlers.INERT_MEDIUMCANNON_PROJECTILE
        );
        MunitionPropertiesHandler.registerProjectileHandler(
                ATGM_MEDIUMSHELL.get(),
                CBCModernWarfareMunitionPropertiesHandlers.HEAP_MEDIUMCANNON
        );
        MunitionPropertiesHandler.registerProjectileHandler(
                SFM_MEDIUMSHELL.get(),
                CBCModernWarfareMunitionPropertiesHandlers.HEAP_MEDIUMCANNON
        );
        MunitionPropertiesHandler.registerProjectileHandler(
                INCENDIARY_APDS_MEDIUMSHELL.get(),
                CBCModernWarfareMunitionPropertiesHandlers.INERT_MEDIUMCANNON_PROJECTILE
        );
    }

    /**
     * Adds rounds to the tab as plain items. Cartridges are added through
     * getCreativeTabCartridgeItem rather than the bare item, so the tab shows whatever cartridge
     * form that method builds. The submunition item and the incendiary APDS shell have no entries
     * here.
     */
    public static void addToCreativeTab(CreativeModeTab.Output output) {
        output.accept(SAP_MEDIUMCANNON_ROUND.get());
        output.accept(SAP_MEDIUMCANNON_CARTRIDGE.get().getCreativeTabCartridgeItem());
        output.accept(TRAFFIC_CONE_MEDIUMCANNON_ROUND.get());
        output.accept(TRAFFIC_CONE_MEDIUMCANNON_CARTRIDGE.get().getCreativeTabCartridgeItem());
        output.accept(ATGM_MEDIUMCANNON_ROUND.get());
        output.accept(ATGM_MEDIUMCANNON_CARTRIDGE.get().getCreativeTabCartridgeItem());
        output.accept(SFM_MEDIUMCANNON_ROUND.get());
        output.accept(SFM_MEDIUMCANNON_CARTRIDGE.get().getCreativeTabCartridgeItem());
    }
}
