/*
 * Registers the ammo loading table item and the ammo crate block entity type under the
 * firecontrolcompat namespace. The crate block entity is bound to a block from the Modern Warfare
 * mod. register must be called with the mod event bus so both deferred registers and the creative
 * tab listener are attached.
 */
package com.cytalix.firecontrolcompat.crate;

import com.cytalix.firecontrolcompat.AmmoClipboardItem;
import com.cytalix.firecontrolcompat.FireControlCompat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the ammo crate block entity and the ammo loading table item. */
public final class AmmoCrateRegistry {
	/** Block from the Modern Warfare mod that carries the ammo crate block entity. */
	private static final ResourceLocation CRATE_BLOCK =
			ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "caisson");

	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("firecontrolcompat");
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "firecontrolcompat");

	/** Ammunition loading table item. */
	public static final DeferredItem<AmmoClipboardItem> AMMO_LOADING_TABLE = ITEMS.register(
			"ammo_loading_table", () -> new AmmoClipboardItem(new Item.Properties().stacksTo(1)));

	/**
	 * crateBlock runs inside the supplier, so the block is looked up when block entity types are
	 * registered, not when the class loads. Passing null to build means there is no data fixer
	 * type.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AmmoCrateBlockEntity>> AMMO_CRATE_BE =
			BLOCK_ENTITIES.register("ammo_crate", () -> BlockEntityType.Builder
					.of(AmmoCrateBlockEntity::new, crateBlock()).build(null));

	private AmmoCrateRegistry() {
	}

	private static Block crateBlock() {
		// The block registry returns AIR for an unknown key, so an absent mod shows up in the AIR
		// check.
		Block block = BuiltInRegistries.BLOCK.get(CRATE_BLOCK);
		if (block == null || block == Blocks.AIR) {
			FireControlCompat.LOGGER.warn(
					"[firecontrolcompat] {} is missing: the ammunition store has no block", CRATE_BLOCK);
			// Using the barrier as a fallback lets registration finish, but then no crate block
			// ever carries this entity.
			return Blocks.BARRIER;
		}
		return block;
	}

	public static void register(IEventBus modEventBus) {
		ITEMS.register(modEventBus);
		BLOCK_ENTITIES.register(modEventBus);
		modEventBus.addListener(AmmoCrateRegistry::addCreativeTabItems);
	}

	private static void addCreativeTabItems(BuildCreativeModeTabContentsEvent event) {
		ResourceLocation key = event.getTabKey().location();
		// The item is added to two vanilla tabs and to the Modern Warfare tab, and every other tab
		// is skipped.
		if (key.equals(ResourceLocation.withDefaultNamespace("functional_blocks"))
				|| key.equals(ResourceLocation.withDefaultNamespace("tools_and_utilities"))
				|| key.equals(ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "mianbaos_modern_warfare"))) {
			event.accept(AMMO_LOADING_TABLE.get());
		}
	}

}
