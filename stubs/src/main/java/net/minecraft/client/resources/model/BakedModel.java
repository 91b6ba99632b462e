// Stand-in for Minecraft's BakedModel: a model ready to draw; nothing is drawn here.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    /** The model's quads on a side (null: the general ones); none by default. */
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return List.of();
    }
}
