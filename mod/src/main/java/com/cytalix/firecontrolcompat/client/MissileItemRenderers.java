/*
 * Registers GeckoLib item renderers during client extension registration, so the three missile
 * rounds and the launcher draw a 3D model as their item. Each item gets its own icon model and
 * renderer, built from a geo path, a texture path, a scale and a centre offset. The launcher
 * reuses the Neva round's model, texture and placement. The whole registration is timed with
 * StartupProbe, from a tick taken before the first item to a stage report under item-icons.
 */
package com.cytalix.firecontrolcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytalix.firecontrolcompat.BeamMissileRegistry;
import com.cytalix.firecontrolcompat.NevaLauncher;
import com.cytalix.firecontrolcompat.StartupProbe;
import com.cytalix.firecontrolcompat.client.model.GeoMissileIconModel;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * GeckoLib inventory/GUI icons for the missile rounds and the launcher.
 */
@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MissileItemRenderers {
    private MissileItemRenderers() {
    }

    /**
     * Subscribed on the mod bus, since the class annotation names Bus.MOD.
     */
    @SubscribeEvent
    public static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
        long t0 = StartupProbe.tick();
        register(event, BeamMissileRegistry.INFRARED_MISSILE.get(),
                "geo/fim92.geo.json",
                "textures/entity/fim92texture.png",
                0.41f,
                new Vector3f(0, 0.175f, 0.164f));
        register(event, BeamMissileRegistry.HEAVY_AIR_DEFENSE_MISSILE.get(),
                "geo/48n6.geo.json",
                "textures/entity/48n6texture.png",
                0.34f,
                new Vector3f(0, 0.125f, -0.074f));
        register(event, BeamMissileRegistry.NEVA_MISSILE.get(),
                "geo/s125.geo.json",
                "textures/entity/s125texture.png",
                0.74f,
                new Vector3f(0.099f, -0.013f, -0.308f));
        // Same geometry, texture, scale and centre as the Neva round, so the launcher's icon
        // matches that missile.
        register(event, NevaLauncher.NEVA_LAUNCHER_ITEM.get(),
                "geo/s125.geo.json",
                "textures/entity/s125texture.png",
                0.74f,
                new Vector3f(0.099f, -0.013f, -0.308f));
        StartupProbe.stage("item-icons", t0);
    }

    /**
     * Registers an {@link IrAtgmItemRenderer} for the item with the given model and texture.
     */
    private static void registerAirframe(RegisterClientExtensionsEvent event, Item item,
                                         String modelPath, String texturePath) {
        // Built once per call and captured by the anonymous extension, so each getCustomRenderer
        // call for this item returns the same renderer instance.
        IrAtgmItemRenderer renderer = new IrAtgmItemRenderer(modelPath, texturePath);
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        }, item);
    }

    /**
     * Pairs a new icon model with a CenteredGeoItemRenderer for the given item; scale and center
     * only change placement, not the model loaded from the paths.
     */
    private static void register(RegisterClientExtensionsEvent event, Item item, String modelPath,
                                 String texturePath, float scale, Vector3f center) {
        GeoMissileIconModel model = new GeoMissileIconModel<>(modelPath, texturePath);
        CenteredGeoItemRenderer<?> renderer = new CenteredGeoItemRenderer<>(model, scale, center);
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        }, item);
    }

    /**
     * T must be both an Item and GeoAnimatable, the bound GeoItemRenderer needs.
     */
    private static final class CenteredGeoItemRenderer<T extends Item & GeoAnimatable>
            extends GeoItemRenderer<T> {
        /**
         * Fixed tilt of 30 degrees about X and turn of 225 degrees about Y, applied to every icon
         * drawn by this renderer.
         */
        private static final float GUI_ROT_X = (float) Math.toRadians(30.0);
        private static final float GUI_ROT_Y = (float) Math.toRadians(225.0);
        private final Vector3f center;
        private final float scale;

        CenteredGeoItemRenderer(GeoModel<T> model, float scale,
                                Vector3f center) {
            super(model);
            this.scale = scale;
            this.center = center;
        }

        @Override
        public void preRender(PoseStack poseStack, T animatable,
                              BakedGeoModel model,
                              MultiBufferSource buffer, VertexConsumer vertexConsumer,
                              boolean isReRender, float partialTick, int packedLight,
                              int packedOverlay, int color) {
            // The base preRender transforms are applied first, so the centring, scaling and
            // rotation below nest inside them.
            super.preRender(poseStack, animatable, model, buffer, vertexConsumer,
                    isReRender, partialTick, packedLight, packedOverlay, color);
            // PoseStack post-multiplies, so a vertex is rotated first, then scaled, then shifted
            // by -center. The centre offset therefore works in scaled units. For the infrared
            // round, the model origin lands at (0, -0.175, -0.164) whatever the 0.41 scale.
            poseStack.translate(-center.x, -center.y, -center.z);
            poseStack.scale(scale, scale, scale);
            // Fixed GUI tilt and turn of the centred model.
            poseStack.mulPose(new Quaternionf().rotationXYZ(GUI_ROT_X, GUI_ROT_Y, 0.0f));
        }
    }
}
