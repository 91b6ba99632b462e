/*
 * Declares the deferred registers for two torpedo variants, each with a block, an item and a
 * projectile entity type, and hooks them into the game. register() attaches the registers to the
 * mod bus, and the holders below resolve only after their registries have fired. initialize() and
 * registerProjectileHandlers() call get() on those holders, so they must run after registration.
 * The first lets CBC's fuzed block entity accept both blocks. The second ties both entity types to
 * the torpedo properties handler that the projectile reads its explosion, fuze and ballistics
 * from.
 */
package com.cytalix.firecontrolcompat.underwater;

import com.cainiao1053.cbcmoreshells.index.CBCMSMunitionPropertiesHandlers;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.CannonTorpedoProjectileRenderer;
import com.cytalix.firecontrolcompat.BlockEntityTypeAccess;
import com.cytalix.firecontrolcompat.FireControlCompat;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import rbasamoyai.createbigcannons.index.CBCBlockEntities;
import rbasamoyai.createbigcannons.munitions.config.MunitionPropertiesHandler;

/**
 * Registers the acoustic torpedo and the airdropped acoustic torpedo: their blocks, items
 * and projectile entity types.
 */
public final class AcousticTorpedoes {

    /**
     * Only static registrations live here, so the class is never instantiated.
     */
    private AcousticTorpedoes() {}

    /**
     * This is the namespace for every id below; each block and its item share one path, such as
     * acoustic_torpedo.
     */
    private static final String MODID = "firecontrolcompat";

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks(MODID);
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(MODID);
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, MODID);

    // ---- Acoustic Torpedo ----
    public static final DeferredBlock<AcousticTorpedoBlock> ACOUSTIC_TORPEDO =
            BLOCKS.register("acoustic_torpedo", () -> new AcousticTorpedoBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_GRAY)
                            .strength(2.0f, 3.0f)
                            .sound(SoundType.STONE)
                            .noOcclusion()));

    /**
     * The supplier calls ACOUSTIC_TORPEDO.get() lazily, which works because the block registry is
     * filled before items are built.
     */
    public static final DeferredItem<AcousticTorpedoItem> ACOUSTIC_TORPEDO_ITEM =
            ITEMS.register("acoustic_torpedo", () -> new AcousticTorpedoItem(
                    ACOUSTIC_TORPEDO.get(), new Item.Properties()));

    // ---- Airdropped Acoustic Torpedo ----
    public static final DeferredBlock<AirdroppedAcousticTorpedoBlock> AIRDROPPED_ACOUSTIC_TORPEDO =
            BLOCKS.register("airdropped_acoustic_torpedo", () -> new AirdroppedAcousticTorpedoBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_GRAY)
                            .strength(2.0f, 3.0f)
                            .sound(SoundType.STONE)
                            .noOcclusion()));

    /**
     * This reuses the AcousticTorpedoItem class, so only the block passed in tells the two items
     * apart.
     */
    public static final DeferredItem<AcousticTorpedoItem> AIRDROPPED_ACOUSTIC_TORPEDO_ITEM =
            ITEMS.register("airdropped_acoustic_torpedo", () -> new AcousticTorpedoItem(
                    AIRDROPPED_ACOUSTIC_TORPEDO.get(), new Item.Properties()));

    /**
     * updateInterval(1) sends the position every tick, while
     * setShouldReceiveVelocityUpdates(false) withholds velocity from clients. The hitbox is 0.8
     * wide and 1.6 tall.
     */
    public static final DeferredHolder<
            EntityType<?>, EntityType<AcousticTorpedoProjectile>>
            ACOUSTIC_TORPEDO_ENTITY = ENTITY_TYPES.register("acoustic_torpedo",
                    () -> EntityType.Builder
                            .<AcousticTorpedoProjectile>of(
                                    AcousticTorpedoProjectile::new, MobCategory.MISC)
                            .sized(0.8f, 1.6f)
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .fireImmune()
                            .setShouldReceiveVelocityUpdates(false)
                            .build("acoustic_torpedo"));

    /**
     * The settings match the acoustic torpedo's, so the two projectiles size and sync alike; only
     * the constructor reference differs.
     */
    public static final DeferredHolder<
            EntityType<?>, EntityType<AirdroppedAcousticTorpedoProjectile>>
            AIRDROPPED_ACOUSTIC_TORPEDO_ENTITY = ENTITY_TYPES.register("airdropped_acoustic_torpedo",
                    () -> EntityType.Builder
                            .<AirdroppedAcousticTorpedoProjectile>of(
                                    AirdroppedAcousticTorpedoProjectile::new, MobCategory.MISC)
                            .sized(0.8f, 1.6f)
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .fireImmune()
                            .setShouldReceiveVelocityUpdates(false)
                            .build("airdropped_acoustic_torpedo"));

    /** Attaches the registers and the renderer listener to the mod event bus. */
    public static void register(IEventBus modBus) {
        // Each register adds its own listener to the bus, and none of the holders above can be
        // resolved until these have fired.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        // Renderers are bound on the mod bus; the listener is added only on the client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modBus.addListener(AcousticTorpedoes::registerRenderers);
        }
    }

    /** Both projectiles use the torpedo renderer. */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ACOUSTIC_TORPEDO_ENTITY.get(), CannonTorpedoProjectileRenderer::new);
        event.registerEntityRenderer(AIRDROPPED_ACOUSTIC_TORPEDO_ENTITY.get(), CannonTorpedoProjectileRenderer::new);
    }

    /**
     * Adds both torpedo blocks to the valid blocks of CBC's fuzed block entity type, through
     * the {@link BlockEntityTypeAccess} accessor.
     */
    public static void initialize() {
        BlockEntityType<?> fuzed =
                CBCBlockEntities.FUZED_BLOCK.get();
        // The set is copied into a new HashSet so the additions do not touch the set the type
        // returned.
        Set<Block> valid = new HashSet<>(fuzed.getValidBlocks());
        boolean added = valid.add(ACOUSTIC_TORPEDO.get());
        // Using |= keeps added true when only the first block was new; on a repeat call both add()
        // calls return false.
        added |= valid.add(AIRDROPPED_ACOUSTIC_TORPEDO.get());
        // When nothing was new, the set already holds both blocks, so the write is skipped and
        // calling this again changes nothing.
        if (!added) return;
        if (fuzed instanceof BlockEntityTypeAccess accessor) {
            // This replaces the whole valid-block set, keeping every block already listed and
            // adding the two torpedoes.
            accessor.firecontrolcompat$setValidBlocks(valid);
        } else {
            FireControlCompat.LOGGER.info("[firecontrolcompat] block entity type left as it is"
                    + " (accessor mixin not applied)");
        }
    }

    /** Binds both torpedo projectiles to the torpedo munition properties handler. */
    public static void registerProjectileHandlers() {
        // Both types share one handler, which AcousticTorpedoProjectile.getAllProperties queries
        // through TORPEDO_PROJECTILE.getPropertiesOf and casts to TorpedoProperties.
        MunitionPropertiesHandler.registerProjectileHandler(
                ACOUSTIC_TORPEDO_ENTITY.get(), CBCMSMunitionPropertiesHandlers.TORPEDO_PROJECTILE);
        MunitionPropertiesHandler.registerProjectileHandler(
                AIRDROPPED_ACOUSTIC_TORPEDO_ENTITY.get(), CBCMSMunitionPropertiesHandlers.TORPEDO_PROJECTILE);
    }
}
