/*
 * Registers GeckoLib-based custom item renderers for four items on the client mod event bus.
 * onRegisterClientExtensions calls register once per item with a geometry path, texture path,
 * scale and center. register builds a GeoMissileIconModel and a CenteredGeoItemRenderer for that
 * item and hands the renderer to NeoForge through an IClientItemExtensions. At draw time,
 * preRender runs GeckoLib's own setup, then appends a center shift, a uniform scale and a fixed
 * 30°/225° rotation to the pose stack.
 */
package com.cytalix.firecontrolcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytalix.firecontrolcompat.BeamMissileRegistry;
import com.cytalix.firecontrolcompat.NevaLauncher;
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
 * 把本模组的导弹物品注册到 NeoForge 的 {@link IClientItemExtensions}，
 * 让它们以 GeckoLib 模型渲染。
 *
 * <p>{@link CenteredGeoItemRenderer} 在 GeckoLib 的 preRender 之后额外变换：
 * <ul>
 *   <li>{@code translate(-center)}：把每个模型的中心点平移到原点</li>
 *   <li>{@code scale(scale)}：逐模型缩放因子</li>
 *   <li>{@code rotationXYZ(rad(30), rad(225), 0)}：绕 X 30°、绕 Y 225°，不绕 Z。</li>
 * </ul>
 */
@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MissileItemRenderers {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private MissileItemRenderers() {
    }

    /**
     * Each register call below is independent, so adding an item means adding one more call with
     * its own paths, scale and center.
     */
    @SubscribeEvent
    public static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
        // ================================================================
        // 红外制导导弹
        // ================================================================
        {
            // The center is given in the model's pre-scale units and is subtracted without being
            // scaled (see preRender).
            register(event, BeamMissileRegistry.INFRARED_MISSILE.get(),
                "geo/fim92.geo.json", "textures/entity/fim92texture.png",
                0.41F, new Vector3f(0f, 0.175f, 0.164f));
        }

        // ================================================================
        // 重型防空导弹（48N6）
        // ================================================================
        {
            register(event, BeamMissileRegistry.HEAVY_AIR_DEFENSE_MISSILE.get(),
                "geo/48n6.geo.json", "textures/entity/48n6texture.png",
                0.34F, new Vector3f(0f, 0.125f, -0.074f));
        }

        // ================================================================
        // NEVA（S-125）
        // ================================================================
        {
            register(event, BeamMissileRegistry.NEVA_MISSILE.get(),
                "geo/s125.geo.json",
                "textures/entity/s125texture.png",
                0.74F,
                new Vector3f(0.099f, -0.013f, -0.308f));
        }

        // ================================================================
        // NEVA 发射车（neva_launcher 方块）
        // ================================================================
        // 物品使用与 NEVA 导弹相同的模型、贴图、缩放和中心。
        {
            // Although its values match the NEVA missile, this call creates a separate model and
            // renderer, so the two items can be retuned independently.
            register(event, NevaLauncher.NEVA_LAUNCHER_ITEM.get(),
                "geo/s125.geo.json",
                "textures/entity/s125texture.png",
                0.74F,
                new Vector3f(0.099f, -0.013f, -0.308f));
        }
    }

    private static void register(
        RegisterClientExtensionsEvent event,
        Item item,
        String geoPath,
        String texturePath,
        float scale,
        Vector3f center) {
        // 每个物品各用一个模型与渲染器实例，分别带自己的缩放和中心偏移
        GeoMissileIconModel model =
            new GeoMissileIconModel<>(geoPath, texturePath);
        // The center vector is kept by reference, so callers must not mutate it after passing it
        // in.
        CenteredGeoItemRenderer renderer =
            new CenteredGeoItemRenderer<>(model, scale, center);

        // The anonymous extension returns the same renderer on every call, so one instance serves
        // every stack of this item.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        }, item);
    }

    // ================================================================
    // 渲染器：按中心偏移、缩放和固定角度摆放模型
    // ================================================================

    private static final class CenteredGeoItemRenderer<T extends Item & GeoAnimatable>
        extends GeoItemRenderer<T> {

        // rotationXYZ(30°, 225°, 0°)
        private static final float GUI_ROT_X = (float) Math.toRadians(30.0);
        /**
         * Both angles are converted to radians once, at class initialisation, not on each frame.
         */
        private static final float GUI_ROT_Y = (float) Math.toRadians(225.0);

        private final Vector3f center;
        private final float scale;

        CenteredGeoItemRenderer(GeoModel<T> model,
                                float scale,
                                Vector3f center) {
            super(model);
            this.scale = scale;
            this.center = center;
        }

        /**
         * GeckoLib calls this before drawing the baked model, and transforms added here stack on
         * top of whatever the base method set up.
         */
        @Override
        public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer,
            boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, int colour) {
            // Calling super first keeps GeckoLib's own item positioning and places the extra
            // transforms after it.
            super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);

            // 顺序：先平移中心偏移，再执行缩放与旋转。
            poseStack.translate(-center.x, -center.y, -center.z);
            // The translation was pushed before this scale, so the center offset is not multiplied
            // by scale. For the 48N6 entry, the Y shift stays -0.125 rather than -0.125 × 0.34 =
            // -0.0425.
            poseStack.scale(scale, scale, scale);

            // 绕 X 30°，绕 Y 225°，不绕 Z。
            Quaternionf guiRot = new Quaternionf()
                .rotationXYZ(GUI_ROT_X, GUI_ROT_Y, 0f);
            // Because it is pushed last, the rotation acts on the model's vertices first, turning
            // the model about its own origin before it is scaled and shifted by -center.
            // Reordering these three calls changes where the icon lands.
            poseStack.mulPose(guiRot);
        }
    }
}
