/*
 * Registers the neva launcher block, its block item and its block entity type under the
 * firecontrolcompat namespace, all with the id "neva_launcher", through three deferred registers.
 * The item and block entity suppliers call NEVA_LAUNCHER.get(), so they resolve only after the
 * block register has run. None of the holders are filled until register is called with the mod
 * event bus.
 */
package com.cytalix.firecontrolcompat;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NevaLauncher {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("firecontrolcompat");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("firecontrolcompat");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "firecontrolcompat");

    /**
     * noOcclusion keeps the block from hiding neighbouring faces, which suits a model that does
     * not fill the whole cube.
     */
    public static final DeferredBlock<NevaLauncherBlock> NEVA_LAUNCHER = BLOCKS.register(
            "neva_launcher",
            () -> new NevaLauncherBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(3.5F)
                    .sound(SoundType.METAL)
                    .noOcclusion()));

    public static final DeferredItem<NevaLauncherBlockItem> NEVA_LAUNCHER_ITEM = ITEMS.register(
            "neva_launcher",
            () -> new NevaLauncherBlockItem(NEVA_LAUNCHER.get(), new Item.Properties()));

    /**
     * build(null) gives the block entity type no data-fixer type, and the type is valid only on
     * NEVA_LAUNCHER blocks.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NevaLauncherBlockEntity>> NEVA_LAUNCHER_BE = BLOCK_ENTITIES.register(
            "neva_launcher",
            () -> BlockEntityType.Builder.of(NevaLauncherBlockEntity::new, NEVA_LAUNCHER.get()).build(null));

    private NevaLauncher() {
    }

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
    }
}
