// Stand-in for Yuushya's BlockEntityRegistry: its block-entity types, as holders.
package com.yuushya.modelling.registries;

import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRegistry {
    private static BlockEntityType<ShowBlockEntity> showBlockEntity;

    public static final Supplier<BlockEntityType<ShowBlockEntity>> SHOW_BLOCK_ENTITY = () -> {
        if (showBlockEntity == null) {
            showBlockEntity = new BlockEntityType<>(ShowBlockEntity::new, new HashSet<>(Set.of(BlockRegistry.SHOW_BLOCK.get())));
        }
        return showBlockEntity;
    };

    private BlockEntityRegistry() {
    }
}
