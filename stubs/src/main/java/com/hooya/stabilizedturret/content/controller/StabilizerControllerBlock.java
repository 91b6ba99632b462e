// Stand-in for the fire-control mod's controller block (the "fire-control computer" block).
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.world.level.block.Block;

public class StabilizerControllerBlock extends Block {
    public StabilizerControllerBlock(Properties properties) {
        super(properties);
    }
}
