/*
 * Declares deferred registers for one item and one entity type, both under the id torpedo_decoy,
 * and attaches them to a bus in register. The holders resolve only once that bus fires its
 * registration events, so TORPEDO_DECOY.get() in registerRenderers depends on register having
 * attached ENTITY_TYPES first. On the client, register also adds the renderer listener to that
 * same bus.
 */
package com.cytalix.firecontrolcompat.underwater;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the decoy item and entity under the firecontrolcompat namespace. register must receive
 * the mod event bus.
 */
public final class TorpedoDecoy {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("firecontrolcompat");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "firecontrolcompat");

    /**
     * Each item comes from TorpedoDecoyItem's no-argument constructor; sharing the id with the
     * entity type is fine because items and entity types are separate registries.
     */
    public static final DeferredItem<Item> TORPEDO_DECOY_ITEM =
            ITEMS.register("torpedo_decoy", TorpedoDecoyItem::new);

    /**
     * Hitbox is 0.25 blocks, tracked by clients within 8 chunks, with its position sent every
     * tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TorpedoDecoyEntity>> TORPEDO_DECOY =
            ENTITY_TYPES.register("torpedo_decoy", () ->
                    EntityType.Builder.<TorpedoDecoyEntity>of(TorpedoDecoyEntity::new, MobCategory.MISC)
                            .sized(0.25F, 0.25F)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build("torpedo_decoy"));

    private TorpedoDecoy() {}

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        // Both registers must be attached before the bus fires its registration events, or their
        // holders never resolve.
        ENTITY_TYPES.register(bus);
        // Draws the entity as its item through ThrownItemRenderer.
        if (FMLEnvironment.dist.isClient()) {
            bus.addListener(TorpedoDecoy::registerRenderers);
        }
    }

    /**
     * Called by the bus during renderer registration, after entity types exist, so
     * TORPEDO_DECOY.get() resolves here.
     */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TORPEDO_DECOY.get(), ThrownItemRenderer::new);
    }
}
