// Stand-in for Mianbao's modern-warfare model of its infrared dogfight missile: one baked layer; nothing is drawn.
package net.mcreator.myfirstmod.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

public class Modelu8fd1u8dddu79bbu683cu6597u5bfcu5f39u5b9eu4f53 {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "modelu8fd1u8dddu79bbu683cu6597u5bfcu5f39u5b9eu4f53"),
            "main");

    private final ModelPart root;

    public Modelu8fd1u8dddu79bbu683cu6597u5bfcu5f39u5b9eu4f53(ModelPart root) {
        this.root = root;
    }

    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        root.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
