/*
 * Draws the infrared missile entity with a model baked from its layer and one fixed texture,
 * unless MissileVisualSupport asks for the native render to be suppressed. On each frame that is
 * not suppressed, it asks MissileVisualSupport to spawn the long-range trail. It then rotates the
 * model to the interpolated yaw and pitch. The rotation sits inside a push/pop pair, so the
 * base-class render that follows sees the pose stack unchanged.
 */
package com.cytalix.firecontrolcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.cytalix.firecontrolcompat.entity.AircraftInfraredMissileEntity;

import net.mcreator.myfirstmod.client.model.Modelu8fd1u8dddu79bbu683cu6597u5bfcu5f39u5b9eu4f53;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * 红外格斗弹实体渲染。
 *
 * <p>每帧根据实体俯仰/偏航把模型
 * ({@code Modelu8fd1u8dddu79bbu683cu6597u5bfcu5f39u5b9eu4f53}) 摆到飞行姿态，并贴上
 * {@code jin_ju_chi_ge_dou_dao_dan_shi_ti_.png} 纹理。
 *
 * <p>姿态角来自 {@link AircraftInfraredMissileEntity#getXRot()} / {@code getYRot()} / {@code yRotO} / {@code xRotO}。
 */
public class AircraftInfraredMissileRenderer extends EntityRenderer<AircraftInfraredMissileEntity> {
    private static final ResourceLocation TEXTURE =
        ResourceLocation.parse("mianbaos_modernwarfare:textures/entities/jin_ju_chi_ge_dou_dao_dan_shi_ti_.png");

    private final Modelu8fd1u8dddu79bbu683cu6597u5bfcu5f39u5b9eu4f53 model;

    public AircraftInfraredMissileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Baked once when the renderer is built and reused for every missile and frame.
        this.model = new Modelu8fd1u8dddu79bbu683cu6597u5bfcu5f39u5b9eu4f53(context.bakeLayer(Modelu8fd1u8dddu79bbu683cu6597u5bfcu5f39u5b9eu4f53.LAYER_LOCATION));
    }

    @Override
    public void render(AircraftInfraredMissileEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Returning here also skips the trail and super.render, so nothing from this renderer is
        // drawn for a suppressed missile.
        if (MissileVisualSupport.shouldSuppressNative(entity)) {
            return;
        }
        MissileVisualSupport.spawnLongRangeTrail(entity);
        VertexConsumer vertexConsumer =
            bufferSource.getBuffer(RenderType.entityCutout(getTextureLocation(entity)));

        poseStack.pushPose();
        // Face the yaw and pitch of the projectile.
        poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) - 90.0F));
        // Applied after the yaw, so the 90-degree base turn plus the interpolated pitch rotates
        // about the already-yawed Z axis.
        poseStack.mulPose(Axis.ZP.rotationDegrees(90.0F + Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));
        model.renderToBuffer(poseStack, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        poseStack.popPose();

        // Called after popPose so base-class drawing uses the pose without the missile rotation.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(AircraftInfraredMissileEntity entity) {
        return TEXTURE;
    }
}
