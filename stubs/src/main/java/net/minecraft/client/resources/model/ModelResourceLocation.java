// Stand-in for Minecraft's ModelResourceLocation: a model's id and variant (a block state's "key=value,..." string).
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
}
