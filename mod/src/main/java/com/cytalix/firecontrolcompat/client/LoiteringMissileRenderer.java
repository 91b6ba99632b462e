/*
 * Draws a loitering missile entity as its item stack, turned to follow its yaw and pitch as they
 * are smoothed between ticks. MissileVisualSupport controls the pass: it can skip the whole
 * render, it spawns the long-range trail, and it chooses the buffer source the item is drawn into.
 * The rotation is confined to a pushed pose, and the base entity render runs after that pose is
 * popped.
 */
package com.cytalix.firecontrolcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.cytalix.firecontrolcompat.entity.LoiteringMissileEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

public class LoiteringMissileRenderer extends EntityRenderer<LoiteringMissileEntity> {
    private final ItemRenderer itemRenderer;

    public LoiteringMissileRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.itemRenderer = ctx.getItemRenderer();
    }

    @Override
    public void render(LoiteringMissileEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Skip the whole native render (body and trail) when the visual support suppresses it.
        if (MissileVisualSupport.shouldSuppressNative(entity)) {
            return;
        }
        MissileVisualSupport.spawnLongRangeTrail(entity);
        poseStack.pushPose();

        // Blends the previous-tick and current rotations by partialTicks so the turn is smooth
        // between ticks, e.g. yRotO 10, yRot 20, partialTicks 0.5 gives 15.
        float yaw = Mth.lerp(partialTicks, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());

        // The yaw turn is multiplied in before the pitch turn, so the pitch tilts about the
        // already-turned axes.
        poseStack.mulPose(Axis.YP.rotationDegrees(180f + yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
        // The visual support picks the buffer source the item is drawn into.
        var itemBuffers = MissileVisualSupport.bufferFor(
                entity, buffer, TextureAtlas.LOCATION_BLOCKS);
        // The entity id is passed as the item render seed.
        itemRenderer.renderStatic(entity.getItem(), ItemDisplayContext.NONE,
                packedLight, OverlayTexture.NO_OVERLAY, poseStack, itemBuffers, entity.level(), entity.getId());

        poseStack.popPose();
        // Runs after popPose so the base render is not affected by the missile's rotation.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(LoiteringMissileEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
