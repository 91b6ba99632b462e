package com.cytalix.firecontrolcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

/**
 * Entity renderer for {@link com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity}.
 * Renders the missile as its item, rotated to match its flight orientation.
 */
public class BeamRidingMissileRenderer extends EntityRenderer<BeamRidingMissileEntity> {
    private final ItemRenderer itemRenderer;
    /** Extra rotation about X added to the pitch so the item model lies along the flight direction. */
    private static final float FLIGHT_ROLL_DEGREES = 90.0F;

    public BeamRidingMissileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The item renderer is taken once from the context and reused for every frame.
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(BeamRidingMissileEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // When native rendering is suppressed, this returns before the trail, the item and
        // super.render.
        if (MissileVisualSupport.shouldSuppressNative(entity)) {
            return;
        }
        MissileVisualSupport.spawnLongRangeTrail(entity);

        poseStack.pushPose();

        // Remote visuals derive their orientation from velocity; otherwise use interpolated rotation.
        Vec3 velocity = entity.getDeltaMovement();
        float yaw;
        float pitch;
        // Velocity is used only for remote visuals that are moving. A nearly stationary one falls
        // back to the interpolated rotation.
        if (MissileVisualSupport.isRemoteVisual(entity) && velocity.lengthSqr() > 1.0E-6D) {
            double horizontalSpeed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
            // For example, velocity (0, 0, 1) gives yaw 0 and (-1, 0, 0) gives yaw 90.
            yaw = (float) (Mth.atan2(-velocity.x, velocity.z) * (180.0D / Math.PI));
            // Climbing gives a negative pitch. For example, (1, 1, 0) gives -45.
            pitch = (float) (-Mth.atan2(velocity.y, horizontalSpeed) * (180.0D / Math.PI));
        } else {
            // Interpolating by partialTick smooths rotation between ticks.
            yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
            pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        }

        // Yaw (horizontal rotation)
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));

        // Pitch, then a quarter turn about Y to align the item model.
        poseStack.mulPose(Axis.XP.rotationDegrees(FLIGHT_ROLL_DEGREES + pitch));
        poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));

        // Render the missile item.
        itemRenderer.renderStatic(
                entity.getItem(),
                ItemDisplayContext.NONE,
                packedLight,
                OverlayTexture.NO_OVERLAY,
                poseStack,
                bufferSource,
                entity.level(),
                entity.getId()
        );

        poseStack.popPose();
        // This runs after popPose, so the base renderer sees the unrotated pose.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(BeamRidingMissileEntity entity) {
        // Item renderer manages its own texture, this is just a fallback
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
