// Stand-in for GeckoLib's GeoItemRenderer: draws a GeckoLib item from its model; only the pose is worked out here.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

public class GeoItemRenderer<T extends Item & GeoAnimatable> extends BlockEntityWithoutLevelRenderer {
    protected final GeoModel<T> model;
    protected ItemDisplayContext renderPerspective;
    protected T animatable;

    public GeoItemRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    /** Renders the stack in the context: the baked model is looked up and the pose prepared; nothing is drawn. */
    @Override
    @SuppressWarnings("unchecked")
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                             MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // All display contexts take one path here, while GeckoLib draws the GUI context on a path
        // of its own.
        this.animatable = (T) stack.getItem();
        this.renderPerspective = displayContext;
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(animatable));
        poseStack.pushPose();
        preRender(poseStack, animatable, baked, bufferSource, null, false, 0.0F, packedLight, packedOverlay, 0xFFFFFFFF);
        poseStack.popPose();
    }

    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          int colour) {
        // Here the shift is made even on a re-render, while GeckoLib makes it only when isReRender
        // is false.
        poseStack.translate(0.5F, 0.51F, 0.5F);
    }
}
