/*
 * Adds an EMP shell to Create Big Cannons. It registers a block, its item and its projectile
 * entity type in three deferred registers, which register() attaches to the mod event bus. The
 * other public methods must run later. initialize() adds the shell block to the fuzed block entity
 * type's valid blocks, registerProjectileHandlers() binds the projectile to the common shell
 * properties handler, and the two addToCreativeTab overloads put the item into a tab. Each of
 * these calls get() on a deferred holder, so none can run before registration has filled the
 * registries.
 */
package com.cytalix.firecontrolcompat.compat.cbcbigcannon;

import com.cytalix.firecontrolcompat.BlockEntityTypeAccess;
import com.cytalix.firecontrolcompat.FireControlCompat;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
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
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import rbasamoyai.createbigcannons.index.CBCBlockEntities;
import rbasamoyai.createbigcannons.index.CBCMunitionPropertiesHandlers;
import rbasamoyai.createbigcannons.munitions.big_cannon.BigCannonProjectileRenderer;
import rbasamoyai.createbigcannons.munitions.config.MunitionPropertiesHandler;

public final class CbcBigCannonCompat {
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("firecontrolcompat");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("firecontrolcompat");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "firecontrolcompat");

    /**
     * noOcclusion stops the shell block from hiding the faces of neighbouring blocks. Strength 2.0
     * is the hardness and 3.0 is the blast resistance.
     */
    public static final DeferredBlock<EmpShellBlock> EMP_SHELL =
            BLOCKS.register("emp_shell", () -> new EmpShellBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_LIGHT_BLUE)
                            .strength(2.0F, 3.0F)
                            .sound(SoundType.STONE)
                            .noOcclusion()));

    /**
     * The supplier calls EMP_SHELL.get(), so building the item depends on the block already being
     * registered.
     */
    public static final DeferredItem<EmpShellItem> EMP_SHELL_ITEM =
            ITEMS.register("emp_shell", () -> new EmpShellItem(EMP_SHELL.get(), new Item.Properties()));

    /**
     * The hitbox is 0.8 by 0.8 blocks, the entity is tracked by clients within 16 chunks and
     * updated every tick, it is immune to fire, and velocity updates are not pushed to clients.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EmpShellProjectile>> EMP_SHELL_ENTITY =
            ENTITY_TYPES.register("emp_shell", () -> EntityType.Builder
                    .<EmpShellProjectile>of(EmpShellProjectile::new, MobCategory.MISC)
                    .sized(0.8F, 0.8F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .setShouldReceiveVelocityUpdates(false)
                    .build("emp_shell"));

    private CbcBigCannonCompat() {
    }

    /**
     * Must be called with the mod event bus while the mod is being constructed, before the
     * registries are filled.
     */
    public static void register(final IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        ENTITY_TYPES.register(modEventBus);
        // The renderer needs EMP_SHELL_ENTITY.get(), which is valid only after entity
        // registration. The listener is added only on the client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(CbcBigCannonCompat::registerRenderers);
        }
    }

    /**
     * Reuses the big cannon projectile renderer for the shell entity type.
     */
    private static void registerRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(EMP_SHELL_ENTITY.get(), BigCannonProjectileRenderer::new);
    }

    // Adds the EMP shell to the valid blocks of the fuzed block entity type
    public static void initialize() {
        // Works on a copy of the valid block set, so the type's own set is changed only through
        // the accessor below.
        BlockEntityType<?> fuzedBlock = CBCBlockEntities.FUZED_BLOCK.get();
        Set<Block> validBlocks = new HashSet<>(fuzedBlock.getValidBlocks());
        // add returns false when the shell is already in the set, so a repeated call ends here and
        // changes nothing.
        if (!validBlocks.add(EMP_SHELL.get())) {
            return;
        }

        // The new set can only be stored when the type implements the accessor interface.
        // Otherwise the copy is discarded and only an info line is logged.
        if (fuzedBlock instanceof BlockEntityTypeAccess access) {
            access.firecontrolcompat$setValidBlocks(validBlocks);
            return;
        }

        FireControlCompat.LOGGER.info("[firecontrolcompat] block entity type left as it is (accessor mixin not applied)");
    }

    /**
     * Binds the shell entity type to the common shell handler. EmpShellBlock and
     * EmpShellProjectile both read their properties through that handler.
     */
    public static void registerProjectileHandlers() {
        MunitionPropertiesHandler.registerProjectileHandler(
                EMP_SHELL_ENTITY.get(),
                CBCMunitionPropertiesHandlers.COMMON_SHELL_BIG_CANNON_PROJECTILE);
    }

    /**
     * This overload writes straight into a tab output, and the other one adds to a tab contents
     * build event. Both add only the shell item.
     */
    public static void addToCreativeTab(final CreativeModeTab.Output output) {
        output.accept(EMP_SHELL_ITEM.get());
    }

    public static void addToCreativeTab(final BuildCreativeModeTabContentsEvent event) {
        event.accept(EMP_SHELL_ITEM.get());
    }
}
