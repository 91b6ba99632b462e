/*
 * GeckoLib item renderer for missile icon items, built from a geo model path and a texture path
 * through GeoMissileIconModel. After the normal preRender it writes one info line per display
 * context name. That set is shared by all instances, so only the first GUI, ground, hand or frame
 * render of any such item in each context is logged.
 */
package com.cytalix.firecontrolcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.GeoMissileIconItem;
import com.cytalix.firecontrolcompat.client.model.GeoMissileIconModel;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * 导弹物品的 GeckoLib 渲染器；每种 ItemDisplayContext 首次渲染时记录一次日志。
 */
public class IrAtgmItemRenderer extends GeoItemRenderer<GeoMissileIconItem> {
    /**
     * Context names already logged; static, and guarded by synchronizing on the set itself.
     */
    private static final Set<String> REPORTED = new HashSet<>();

    private final String geoPath;
    private final String texturePath;

    public IrAtgmItemRenderer(final String geoPath, final String texturePath) {
        super(new GeoMissileIconModel<>(geoPath, texturePath));
        this.geoPath = geoPath;
        this.texturePath = texturePath;
    }

    @Override
    public void preRender(final PoseStack poseStack,
                          final GeoMissileIconItem animatable,
                          final BakedGeoModel model,
                          final MultiBufferSource bufferSource,
                          final VertexConsumer buffer,
                          final boolean isReRender,
                          final float partialTick,
                          final int packedLight,
                          final int packedOverlay,
                          final int renderColor) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, renderColor);
        reportOnce();
    }

    private void reportOnce() {
        try {
            // renderPerspective is GeckoLib's current display context; null is logged as
            // "unknown".
            ItemDisplayContext ctx = this.renderPerspective;
            String key = ctx == null ? "unknown" : ctx.name();
            synchronized (REPORTED) {
                // add returns false for a name already present, so only the first caller for each
                // context logs.
                if (!REPORTED.add(key)) return;
            }
            FireControlCompat.LOGGER.info("[firecontrolcompat] ir-atgm item: renderer=geckolib geo={} texture={} scale={} context={} transform=item-model-display",
                    geoPath, texturePath, displayScale(ctx), key);
        } catch (Throwable ignored) {
        }
    }

    /** 各显示场景对应的缩放值，仅用于日志。 */
    private static String displayScale(final ItemDisplayContext ctx) {
        if (ctx == null) return "-";
        return switch (ctx) {
            case GUI -> "0.41";
            case GROUND -> "0.3";
            case FIXED -> "0.5";
            case FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND -> "0.5";
            case THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND -> "0.55";
            default -> "-";
        };
    }
}
