package com.cytalix.firecontrolcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.SensorFuzedSubmunition;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the submunition by handing the entity's carried {@link ItemStack} to the
 * item renderer with {@link ItemDisplayContext#NONE}, spinning it about the vertical
 * axis around the model's center.
 */
public class SensorFuzedSubmunitionRenderer extends EntityRenderer<SensorFuzedSubmunition> {

    /** Rotation center of the model, in model units. */
    private static final float MODEL_CENTER_X = 8.0F;
    /**
     * Divided by 16, the center is (0.5, 0.0875, 0.5) blocks.
     */
    private static final float MODEL_CENTER_Y = 1.4F;
    private static final float MODEL_CENTER_Z = 8.0F;

    /** Model units per block. */
    private static final float UNITS_PER_BLOCK = 16f;

    /** Spin about the vertical axis, in degrees per tick. */
    private static final float SPIN_DEGREES_PER_TICK = 9f;

    public SensorFuzedSubmunitionRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(
            SensorFuzedSubmunition entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight
    ) {
        final ItemStack renderItem = entity.getItem();
        // An empty stack draws nothing, and this early return also skips super.render.
        if (renderItem.isEmpty()) return;
        poseStack.pushPose();
        // At 9 degrees per tick the model completes one turn every 40 ticks.
        float spin = (entity.tickCount + partialTick) * SPIN_DEGREES_PER_TICK;
        // The rotation is pushed before the translate, so vertices are first moved to put the
        // model center at the origin and then rotated. The model therefore spins about its own
        // center. Swapping these two steps would swing it around a corner.
        poseStack.mulPose(Axis.YP.rotationDegrees(spin));
        // Move the model center onto the rotation axis.
        poseStack.translate(
                -MODEL_CENTER_X / UNITS_PER_BLOCK,
                -MODEL_CENTER_Y / UNITS_PER_BLOCK,
                -MODEL_CENTER_Z / UNITS_PER_BLOCK
        );

        // Full brightness, neutral display transform.
        ItemRenderer itemRenderer = Minecraft.getInstance().getItemRenderer();
        // The fixed light value 0xf000f0 ignores packedLight, so the item looks equally bright in
        // any surroundings.
        itemRenderer.renderStatic(
                renderItem,
                ItemDisplayContext.NONE,
                0xf000f0,
                OverlayTexture.NO_OVERLAY,
                poseStack,
                bufferSource,
                entity.level(),
                0 // seed
        );

        poseStack.popPose();
        // Called after popPose, so the base renderer gets the unspun pose.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(SensorFuzedSubmunition entity) { return null; }
}
