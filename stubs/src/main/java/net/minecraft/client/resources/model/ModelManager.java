// Stand-in for Minecraft's ModelManager: the baked models; only the missing model exists here.
package net.minecraft.client.resources.model;

public class ModelManager {
    private final BakedModel missingModel = new BakedModel() {
    };

    public BakedModel getMissingModel() {
        return missingModel;
    }
}
