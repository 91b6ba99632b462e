/*
 * Registers the wire-guided torpedo's block, item and entity type under the firecontrolcompat
 * namespace, and links them into Create Big Cannons. register attaches the deferred registers to
 * the mod bus and, on the client, adds the renderer listener. initialize and
 * registerProjectileHandlers resolve the holders with get(), so they need the registries to be
 * filled first.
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

public final class WireGuidedTorpedoes
{
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("firecontrolcompat");

	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("firecontrolcompat");

	public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(
			Registries.ENTITY_TYPE,
			"firecontrolcompat");

	/**
	 * No occlusion keeps the neighbouring block faces drawn next to this model.
	 */
	public static final DeferredBlock<WireGuidedTorpedoBlock> WIRE_GUIDED_TORPEDO = BLOCKS
			.register("wire_guided_torpedo",
					() -> new WireGuidedTorpedoBlock(BlockBehaviour.Properties.of()
							.mapColor(MapColor.COLOR_GRAY)
							.strength(2.0F, 3.0F)
							.sound(SoundType.STONE)
							.noOcclusion()));

	public static final DeferredItem<WireGuidedTorpedoItem> WIRE_GUIDED_TORPEDO_ITEM = ITEMS
			.register("wire_guided_torpedo",
					() -> new WireGuidedTorpedoItem(WIRE_GUIDED_TORPEDO.get(),
							new Item.Properties()));

	/**
	 * A 0.8 by 1.6 hitbox, tracked within 16 chunks and updated every tick. No velocity packets
	 * are sent, and the entity is immune to fire.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WireGuidedTorpedoProjectile>> WIRE_GUIDED_TORPEDO_ENTITY =
			ENTITY_TYPES.register("wire_guided_torpedo",
					() -> EntityType.Builder
							.<WireGuidedTorpedoProjectile> of(
									WireGuidedTorpedoProjectile::new,
									MobCategory.MISC)
							.sized(0.8F, 1.6F)
							.clientTrackingRange(16)
							.updateInterval(1)
							.fireImmune()
							.setShouldReceiveVelocityUpdates(false)
							.build("wire_guided_torpedo"));

	private WireGuidedTorpedoes()
	{
	}

	public static void register(final IEventBus bus)
	{
		BLOCKS.register(bus);
		ITEMS.register(bus);
		ENTITY_TYPES.register(bus);
		// The renderer listener is only added on a physical client, so the dedicated server never
		// loads the renderer class.
		if (FMLEnvironment.dist == Dist.CLIENT)
		{
			bus.addListener(WireGuidedTorpedoes::registerRenderers);
		}
	}

	private static void registerRenderers(final EntityRenderersEvent.RegisterRenderers renderers)
	{
		// The raw EntityType cast lets the shared cannon torpedo renderer be used for this
		// subclass type.
		renderers.registerEntityRenderer((EntityType) WIRE_GUIDED_TORPEDO_ENTITY.get(),
				CannonTorpedoProjectileRenderer::new);
	}

	public static void initialize()
	{
		// Adds the torpedo block to the fuzed block entity's valid blocks, working on a copy of
		// the set.
		final BlockEntityType<?> type = CBCBlockEntities.FUZED_BLOCK.get();
		final Set<Block> validBlocks = new HashSet<>(type.getValidBlocks());
		// If the block is already in the set, nothing is written back, so a repeat call changes
		// nothing.
		if (!validBlocks.add(WIRE_GUIDED_TORPEDO.get()))
			return;
		if (type instanceof BlockEntityTypeAccess access)
			access.firecontrolcompat$setValidBlocks(validBlocks);
		else
			FireControlCompat.LOGGER.info(
					"[firecontrolcompat] block entity type left as it is (accessor mixin not applied)");
	}

	public static void registerProjectileHandlers()
	{
		// Gives the entity the torpedo munition properties handler, so it reads its properties as
		// a torpedo.
		MunitionPropertiesHandler.registerProjectileHandler((EntityType) WIRE_GUIDED_TORPEDO_ENTITY.get(),
				CBCMSMunitionPropertiesHandlers.TORPEDO_PROJECTILE);
	}
}
