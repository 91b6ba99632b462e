// Stand-in for Yuushya's NeoShowBlockModel: the model of a show block, drawn turned to its facing around the model
// it wraps; nothing is drawn here.
package com.yuushya.modelling.client;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;

public class NeoShowBlockModel implements BakedModel {
    public NeoShowBlockModel(Direction facing, BakedModel backup) {
    }
}
