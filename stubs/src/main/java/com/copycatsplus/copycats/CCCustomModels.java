// Stand-in for Copycats+'s CCCustomModels: which model core draws each copycat block (nothing is drawn here).
package com.copycatsplus.copycats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;

public final class CCCustomModels {
    private static final Map<Block, Supplier<?>> MODELS = new ConcurrentHashMap<>();

    private CCCustomModels() {
    }

    /** Installs the model core on the block it is given. */
    public static Consumer<Block> createBlockModel(Supplier<?> core) {
        return block -> MODELS.put(block, core);
    }

    public static Supplier<?> modelOf(Block block) {
        return MODELS.get(block);
    }
}
