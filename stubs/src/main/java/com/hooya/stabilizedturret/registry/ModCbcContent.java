// Stand-in for the fire-control mod's ModCbcContent: its Create Big Cannons blocks. The Yuushya medium barrel is only
// registered when that mod sees Yuushya and CBC Modern Warfare together, which it does not here, so it stays null.
package com.hooya.stabilizedturret.registry;

import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;

public final class ModCbcContent {
    public static final DeferredBlock<Block> YUUSHYA_SHOW_MEDIUM_CANNON_BARREL = null;

    private ModCbcContent() {
    }
}
