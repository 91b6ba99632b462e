/*
 * Declares deferred registers under the firecontrolcompat namespace for blocks, block items and
 * block entity types, and fills them for two sonar variants. Each variant gets a block, a simple
 * block item and a block entity type tied to that block. The suppliers run only when the registry
 * fires, and the block entity builders call the block holder's get() at that point, so the block
 * must already be registered. register attaches the three registers to the mod event bus; until
 * that is called, none of these holders resolve.
 */
package com.cytalix.firecontrolcompat.sonar;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the sonar and the manportable sonar: their blocks, block items and block entity types.
 */
public final class SonarBlocks {
    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("firecontrolcompat");
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("firecontrolcompat");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "firecontrolcompat");

    /**
     * Metal blocks with noOcclusion, so neighbouring faces are not culled against them; the
     * manportable variant uses strength 1.5 instead of 2.5.
     */
    public static final DeferredBlock<SonarBlock> SONAR =
        BLOCKS.register("sonar", () -> new SonarBlock(
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(2.5F)
                .sound(SoundType.METAL)
                .noOcclusion()
        ));

    public static final DeferredItem<BlockItem> SONAR_ITEM = ITEMS.registerSimpleBlockItem("sonar", SONAR);

    /**
     * Building with null passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SonarBlockEntity>> SONAR_BE =
        BLOCK_ENTITIES.register("sonar", () -> BlockEntityType.Builder
            .of(SonarBlockEntity::new, SONAR.get())
            .build(null));

    public static final DeferredBlock<ManportableSonarBlock> MANPORTABLE_SONAR =
        BLOCKS.register("manportable_sonar", () -> new ManportableSonarBlock(
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL).strength(1.5F).sound(SoundType.METAL).noOcclusion()));

    public static final DeferredItem<BlockItem> MANPORTABLE_SONAR_ITEM =
        ITEMS.registerSimpleBlockItem("manportable_sonar", MANPORTABLE_SONAR);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ManportableSonarBlockEntity>> MANPORTABLE_SONAR_BE =
        BLOCK_ENTITIES.register("manportable_sonar", () -> BlockEntityType.Builder
            .of(ManportableSonarBlockEntity::new, MANPORTABLE_SONAR.get()).build(null));

    private SonarBlocks() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
    }
}
