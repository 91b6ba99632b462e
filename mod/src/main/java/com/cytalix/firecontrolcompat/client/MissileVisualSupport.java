package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.BeamMissileRegistry;
import com.cytalix.firecontrolcompat.NativeMissileMode;
import com.cytalix.firecontrolcompat.NevaLauncher;
import com.cytalix.firecontrolcompat.StartupProbe;
import com.cytalix.firecontrolcompat.client.model.HeavyAaMissileModel;
import com.cytalix.firecontrolcompat.entity.HeavyAirDefenseMissileEntity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * What the missile renderers share: whether a round is a remote visual (a client-side copy drawn for a round that
 * flies outside the client's level), whether the fire-control mod's long-range renderer already draws it, and the
 * fallback long-range trail.
 */
public final class MissileVisualSupport {
    /** Last game tick each round left a trail puff, so a round leaves one per tick however many frames are drawn. */
    private static final Map<Entity, Long> TRAIL_TICKS = Collections.synchronizedMap(new WeakHashMap<>());
    /** Slower rounds leave no trail. */
    private static final double TRAIL_MIN_SPEED = 0.05D;

    private MissileVisualSupport() {
    }

    /** True for a client-side round that is not one of its level's own entities: a copy drawn for a remote flight. */
    public static boolean isRemoteVisual(Entity entity) {
        if (entity == null) {
            return false;
        }
        Level level = entity.level();
        return level != null && level.isClientSide() && level.getEntity(entity.getId()) != entity;
    }

    /**
     * True when the fire-control mod's long-range renderer draws this round (a mathematical BVR round of this mod),
     * so the round's own renderer must not draw it again. Remote visuals are that renderer's copies and are drawn.
     */
    public static boolean shouldSuppressNative(Entity entity) {
        return entity != null && !isRemoteVisual(entity) && CompatBvr.available() && CompatBvr.isBvrRound(entity)
                && NativeMissileMode.mathematical(entity);
    }

    /** Leaves one always-visible smoke puff behind a moving round per game tick, unless the pack draws the trail. */
    public static void spawnLongRangeTrail(Entity entity) {
        if (entity == null || CompatBvr.available()) {
            return;
        }
        Level level = entity.level();
        if (level == null || !level.isClientSide()) {
            return;
        }
        Vec3 velocity = entity.getDeltaMovement();
        if (velocity == null || velocity.length() < TRAIL_MIN_SPEED) {
            return;
        }
        long now = level.getGameTime();
        Long last = TRAIL_TICKS.put(entity, now);
        if (last != null && last == now) {
            return;
        }
        Vec3 tail = entity.position().subtract(velocity.normalize());
        level.addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true, tail.x, tail.y, tail.z, 0.0D, 0.01D, 0.0D);
    }

    /** The buffer source a round is drawn into: the frame's own. */
    public static MultiBufferSource bufferFor(Entity entity, MultiBufferSource buffers, ResourceLocation texture) {
        return buffers;
    }

    /**
     * Joins each missile entity type and the Neva launcher block entity to its renderer, and times the mod's whole
     * renderer registration as the "renderers" startup stage.
     */
    @EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Renderers {
        private static long registering;

        private Renderers() {
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onRegisterRenderersBegin(EntityRenderersEvent.RegisterRenderers event) {
            registering = StartupProbe.tick();
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onRegisterRenderersEnd(EntityRenderersEvent.RegisterRenderers event) {
            StartupProbe.stage("renderers", registering);
        }

        @SubscribeEvent
        public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(BeamMissileRegistry.BEAMRIDER_TANSHE.get(), BeamRidingMissileRenderer::new);
            event.registerEntityRenderer(BeamMissileRegistry.INFRARED_TANSHE.get(), Fim92MissileRenderer::new);
            event.registerEntityRenderer(BeamMissileRegistry.AIRCRAFT_INFRARED_TANSHE.get(),
                    AircraftInfraredMissileRenderer::new);
            event.registerEntityRenderer(BeamMissileRegistry.LOITERING_TANSHE.get(), LoiteringMissileRenderer::new);
            event.registerEntityRenderer(BeamMissileRegistry.HEAVY_AA_TANSHE.get(),
                    context -> new GeoMissileRenderer<HeavyAirDefenseMissileEntity>(context, new HeavyAaMissileModel()) {
                    });
            event.registerEntityRenderer(BeamMissileRegistry.NEVA_TANSHE.get(), NevaMissileRenderer::new);
            event.registerEntityRenderer(BeamMissileRegistry.IR_ATGM_TANSHE.get(), IrAtgmMissileRenderer::new);
            event.registerBlockEntityRenderer(NevaLauncher.NEVA_LAUNCHER_BE.get(), NevaLauncherBlockRenderer::new);
        }
    }
}
