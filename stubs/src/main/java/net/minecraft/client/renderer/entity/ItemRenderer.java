// Stand-in for Minecraft's ItemRenderer: draws item models; nothing is drawn here, but a stack that is not empty takes
// its buffer from the buffer source as the game's does.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /** The baked model the stack is drawn with; the stand-in has none loaded, so the missing model. */
    public net.minecraft.client.resources.model.BakedModel getModel(ItemStack stack, Level level,
                                                                   net.minecraft.world.entity.LivingEntity entity, int seed) {
        return net.minecraft.client.Minecraft.getInstance().getModelManager().getMissingModel();
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                             PoseStack poseStack, MultiBufferSource bufferSource, Level level, int seed) {
        if (stack != null && !stack.isEmpty()) {
            bufferSource.getBuffer(RenderType.itemEntityTranslucentCull(TextureAtlas.LOCATION_BLOCKS));
        }
    }
}
