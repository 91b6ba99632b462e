/*
 * Declares the mod's missile items, seven missile entity types and its weapons creative tab
 * through three DeferredRegisters in the "firecontrolcompat" namespace. The static fields only
 * queue suppliers; nothing is built until register binds the three registers to the mod event bus
 * and the loader fires its registry events. Item suppliers go through missile, which ties each
 * item to a translation key built from its id. Entity suppliers go through round, which gives
 * every missile entity the same hitbox and network tracking settings. The tab's display list also
 * pulls items from other registries, so those must be registered by the time the tab's contents
 * are built.
 */
package com.cytalix.firecontrolcompat;

import com.cytalix.firecontrolcompat.compat.cbcbigcannon.CbcBigCannonCompat;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;
import com.cytalix.firecontrolcompat.entity.AircraftInfraredMissileEntity;
import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;
import com.cytalix.firecontrolcompat.entity.HeavyAirDefenseMissileEntity;
import com.cytalix.firecontrolcompat.entity.InfraredMissileEntity;
import com.cytalix.firecontrolcompat.entity.IrAtgmMissileEntity;
import com.cytalix.firecontrolcompat.entity.LoiteringMissileEntity;
import com.cytalix.firecontrolcompat.entity.NevaAirDefenseMissileEntity;
import com.cytalix.firecontrolcompat.sonar.SonarBlocks;
import com.cytalix.firecontrolcompat.underwater.AcousticTorpedoes;
import com.cytalix.firecontrolcompat.underwater.TorpedoDecoy;
import com.cytalix.firecontrolcompat.underwater.WireGuidedTorpedoes;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's missile items, missile entity types and its "Fire Control Eye" weapons tab.
 */
public final class BeamMissileRegistry {
    /**
     * The namespace is written out here as a literal equal to FireControlCompat.MODID, so the two
     * have to change together or these entries would land under another mod's id.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("firecontrolcompat");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "firecontrolcompat");
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "firecontrolcompat");

    /** Each missile item's tooltip lines are item.firecontrolcompat.&lt;id&gt;.description_0 to _7. */
    public static final DeferredItem<GeoMissileIconItem> INFRARED_MISSILE = missile("infrared_missile");
    public static final DeferredItem<GeoMissileIconItem> HEAVY_AIR_DEFENSE_MISSILE = missile("heavy_air_defense_missile");
    public static final DeferredItem<GeoMissileIconItem> NEVA_MISSILE = missile("neva_missile");
    /**
     * IR_ATGM is the item that BeamMissileCompat.irAtgmRounds and isIrRackLoaded count in a rack's
     * slot 0; INFRARED_MISSILE is the one holdsInfrared checks for.
     */
    public static final DeferredItem<GeoMissileIconItem> IR_ATGM = missile("ir_atgm");
    /** The beam rider and the loitering munition are drawn as their item's model, so their items have no icon renderer. */
    public static final DeferredItem<FireControlMissileItem> BEAM_RIDING_MISSILE = ITEMS.register("beam_riding_missile",
            () -> new FireControlMissileItem("item.firecontrolcompat.beam_riding_missile"));
    public static final DeferredItem<FireControlMissileItem> LOITERING_MUNITION = ITEMS.register("loitering_munition",
            () -> new FireControlMissileItem("item.firecontrolcompat.loitering_munition"));

    /**
     * Each type passes the same string twice: once as its registry path and once to round, which
     * hands it to build, so a rename has to touch both.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BeamRidingMissileEntity>> BEAMRIDER_TANSHE =
            ENTITY_TYPES.register("beamrider_tanshe", () -> round(BeamRidingMissileEntity::new, "beamrider_tanshe"));
    public static final DeferredHolder<EntityType<?>, EntityType<InfraredMissileEntity>> INFRARED_TANSHE =
            ENTITY_TYPES.register("infrared_tanshe", () -> round(InfraredMissileEntity::new, "infrared_tanshe"));
    public static final DeferredHolder<EntityType<?>, EntityType<AircraftInfraredMissileEntity>> AIRCRAFT_INFRARED_TANSHE =
            ENTITY_TYPES.register("aircraft_infrared_tanshe",
                    () -> round(AircraftInfraredMissileEntity::new, "aircraft_infrared_tanshe"));
    public static final DeferredHolder<EntityType<?>, EntityType<LoiteringMissileEntity>> LOITERING_TANSHE =
            ENTITY_TYPES.register("loitering_tanshe", () -> round(LoiteringMissileEntity::new, "loitering_tanshe"));
    public static final DeferredHolder<EntityType<?>, EntityType<HeavyAirDefenseMissileEntity>> HEAVY_AA_TANSHE =
            ENTITY_TYPES.register("heavy_aa_tanshe", () -> round(HeavyAirDefenseMissileEntity::new, "heavy_aa_tanshe"));
    public static final DeferredHolder<EntityType<?>, EntityType<NevaAirDefenseMissileEntity>> NEVA_TANSHE =
            ENTITY_TYPES.register("neva_tanshe", () -> round(NevaAirDefenseMissileEntity::new, "neva_tanshe"));
    public static final DeferredHolder<EntityType<?>, EntityType<IrAtgmMissileEntity>> IR_ATGM_TANSHE =
            ENTITY_TYPES.register("ir_atgm_tanshe", () -> round(IrAtgmMissileEntity::new, "ir_atgm_tanshe"));

    /** The weapons tab, in the sections DecoRegistry banners: missiles (with the strike terminal), shells, underwater. */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> FIRE_CONTROL_EYE_TAB = CREATIVE_TABS.register(
            "fire_control_eye",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.firecontrolcompat.fire_control_eye"))
                    .icon(() -> new ItemStack(INFRARED_MISSILE.get()))
                    .displayItems((parameters, output) -> {
                        // The tab shows items in the order they are accepted, so this sequence
                        // fixes the sections: missiles, the Neva launcher and strike terminal
                        // items, then cannon shells from the two CBC compat classes, then sonar,
                        // torpedoes and decoy, and silencer items last. The get calls are safe
                        // here only because this lambda runs when the tab's contents are built,
                        // after registration, not when the class loads.
                        output.accept(INFRARED_MISSILE.get());
                        output.accept(HEAVY_AIR_DEFENSE_MISSILE.get());
                        output.accept(NEVA_MISSILE.get());
                        output.accept(IR_ATGM.get());
                        output.accept(NevaLauncher.NEVA_LAUNCHER_ITEM.get());
                        StrikeTerminalRegistry.addToTab(output);
                        CbcModernWarfareCompat.addToCreativeTab(output);
                        CbcBigCannonCompat.addToCreativeTab(output);
                        output.accept(SonarBlocks.SONAR_ITEM.get());
                        output.accept(SonarBlocks.MANPORTABLE_SONAR_ITEM.get());
                        output.accept(AcousticTorpedoes.ACOUSTIC_TORPEDO_ITEM.get());
                        output.accept(AcousticTorpedoes.AIRDROPPED_ACOUSTIC_TORPEDO_ITEM.get());
                        output.accept(WireGuidedTorpedoes.WIRE_GUIDED_TORPEDO_ITEM.get());
                        output.accept(TorpedoDecoy.TORPEDO_DECOY_ITEM.get());
                        // SilencerSupport takes a plain consumer, so output::accept adapts the tab
                        // output to it.
                        SilencerSupport.acceptTabItems(output::accept);
                    })
                    .build());

    private BeamMissileRegistry() {
    }

    /**
     * Registers an icon-rendered missile item whose translation key is built from the same id; for
     * example, "infrared_missile" gets item.firecontrolcompat.infrared_missile, and its tooltip
     * lines are read under that key.
     */
    private static DeferredItem<GeoMissileIconItem> missile(String id) {
        return ITEMS.register(id, () -> new GeoMissileIconItem("item.firecontrolcompat." + id));
    }

    /**
     * Shared settings of every missile entity: MISC category, a 0.5 by 0.5 block hitbox, a client
     * tracking range of 16 chunks, and an update interval of 1, so position updates go out every
     * tick. It is called only inside the registry suppliers, so each type is built during
     * registration.
     */
    private static <T extends Entity> EntityType<T> round(EntityType.EntityFactory<T> factory, String id) {
        return EntityType.Builder.of(factory, MobCategory.MISC)
                .sized(0.5F, 0.5F)
                .clientTrackingRange(16)
                .updateInterval(1)
                .build(id);
    }

    /**
     * Binds all three registers to the mod bus. The mod constructor calls it so the suppliers
     * above run during the loader's registry events.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        CREATIVE_TABS.register(modBus);
    }
}
