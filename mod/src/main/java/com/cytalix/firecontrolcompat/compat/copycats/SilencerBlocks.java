/*
 * Registers three silencer blocks, two block entity types and three block items under the
 * firecontrolcompat namespace through deferred registers. register attaches these to the mod bus
 * and hooks common setup. There, each block gets its Copycats+ custom model. It also gives
 * SilencerShield a predicate that matches the three block classes. Board and half-layer share one
 * block entity type; the full layer has its own. tabItems exposes the items in a fixed order.
 */
package com.cytalix.firecontrolcompat.compat.copycats;

import com.copycatsplus.copycats.CCCustomModels;
import com.copycatsplus.copycats.content.copycat.board.CopycatMultiBoardModelCore;
import com.copycatsplus.copycats.content.copycat.half_layer.CopycatMultiHalfLayerModelCore;
import com.copycatsplus.copycats.content.copycat.layer.CopycatLayerModelCore;
import com.copycatsplus.copycats.foundation.copycat.CCCopycatBlockEntity;
import com.copycatsplus.copycats.foundation.copycat.multistate.MultiStateCopycatBlockEntity;
import com.cytalix.firecontrolcompat.SilencerShield;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 消声装甲的注册：三个方块（板/整层/半层，沿用 Copycats+ 的随形模型）、
 * 板与半层共用的方块实体、整层的方块实体、物品，以及 Copycats+ 的自定义模型安装。
 */
public final class SilencerBlocks {

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("firecontrolcompat");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("firecontrolcompat");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "firecontrolcompat");

    public static final DeferredBlock<SilencerBoardBlock> SILENCER_BOARD = BLOCKS.register(
            "silencer_board", () -> new SilencerBoardBlock(properties()));

    public static final DeferredBlock<SilencerLayerBlock> SILENCER_LAYER = BLOCKS.register(
            "silencer_layer", () -> new SilencerLayerBlock(properties()));

    public static final DeferredBlock<SilencerHalfLayerBlock> SILENCER_HALF_LAYER = BLOCKS.register(
            "silencer_half_layer", () -> new SilencerHalfLayerBlock(properties()));

    /**
     * The supplier resolves the block holders only when block entity types are registered, so the
     * blocks must already be registered by then.
     */
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SilencerBlockEntity>> SILENCER_BE = BLOCK_ENTITIES.register(
            "silencer", () -> BlockEntityType.Builder.of(SilencerBlockEntity::new,
                    SILENCER_BOARD.get(), SILENCER_HALF_LAYER.get()).build(null));

    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SilencerLayerBlockEntity>> SILENCER_LAYER_BE = BLOCK_ENTITIES.register(
            "silencer_layer", () -> BlockEntityType.Builder.of(SilencerLayerBlockEntity::new,
                    SILENCER_LAYER.get()).build(null));

    /**
     * Each item goes through tile, which also adds the two silencer tooltip lines.
     */
    public static final DeferredItem<BlockItem> SILENCER_BOARD_ITEM = tile("silencer_board", SILENCER_BOARD);
    public static final DeferredItem<BlockItem> SILENCER_LAYER_ITEM = tile("silencer_layer", SILENCER_LAYER);
    public static final DeferredItem<BlockItem> SILENCER_HALF_LAYER_ITEM = tile("silencer_half_layer", SILENCER_HALF_LAYER);

    /**
     * Order here sets the order tabItems returns.
     */
    private static final List<DeferredItem<BlockItem>> TILES =
            List.of(SILENCER_BOARD_ITEM, SILENCER_LAYER_ITEM, SILENCER_HALF_LAYER_ITEM);

    private SilencerBlocks() {}

    /** MOD 总线事件：注册、模型安装挂接、以及自定义隐身名单的登记。 */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);

        modEventBus.addListener(SilencerBlocks::onCommonSetup);

        // 把三种消声装甲方块登记给 SilencerShield
        SilencerShield.install(state ->
                state.getBlock() instanceof SilencerBoardBlock
                        || state.getBlock() instanceof SilencerLayerBlock
                        || state.getBlock() instanceof SilencerHalfLayerBlock);
    }

    /**
     * Both accessors resolve deferred holders, so they work only after registration has run.
     */
    static BlockEntityType<? extends MultiStateCopycatBlockEntity> blockEntity() {
        return SILENCER_BE.get();
    }

    static BlockEntityType<? extends CCCopycatBlockEntity> layerBlockEntity() {
        return SILENCER_LAYER_BE.get();
    }

    /**
     * Installs the Copycats+ model core for each shape: multi-board for the board, layer for the
     * full layer, multi half-layer for the half layer.
     */
    private static void onCommonSetup(FMLCommonSetupEvent event) {
        CCCustomModels.createBlockModel(CopycatMultiBoardModelCore::new).accept(SILENCER_BOARD.get());
        CCCustomModels.createBlockModel(CopycatLayerModelCore::new).accept(SILENCER_LAYER.get());
        CCCustomModels.createBlockModel(CopycatMultiHalfLayerModelCore::new).accept(SILENCER_HALF_LAYER.get());
    }

    public static List<Item> tabItems() {
        // A new list each call, filled with the resolved items in TILES order.
        List<Item> items = new ArrayList<>(TILES.size());
        for (DeferredItem<BlockItem> item : TILES) {
            items.add(item.get());
        }
        return items;
    }

    private static BlockBehaviour.Properties properties() {
        // Gold block properties, metal map colour, no occlusion, and forced solid.
        return BlockBehaviour.Properties.ofFullCopy(Blocks.GOLD_BLOCK)
                .mapColor(MapColor.METAL)
                .noOcclusion()
                .forceSolidOn();
    }

    private static DeferredItem<BlockItem> tile(String path, DeferredBlock<? extends Block> block) {
        // Anonymous BlockItem subclass whose only change is appending a grey description line and
        // a dark-grey hint line to the tooltip.
        return ITEMS.register(path, () -> new BlockItem(block.get(), new Item.Properties()) {
            @Override
            public void appendHoverText(ItemStack stack, TooltipContext context,
                                        List<Component> tooltip, TooltipFlag flags) {
                tooltip.add(Component.translatable("block.firecontrolcompat.silencer.desc").withStyle(ChatFormatting.GRAY));
                tooltip.add(Component.translatable("block.firecontrolcompat.silencer.hint").withStyle(ChatFormatting.DARK_GRAY));
            }
        });
    }
}
