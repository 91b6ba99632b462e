/*
 * Adds a method for replacing a block entity type's valid block set.
 */
package com.cytalix.firecontrolcompat;

import java.util.Set;

import net.minecraft.world.level.block.Block;

public interface BlockEntityTypeAccess {
    void firecontrolcompat$setValidBlocks(Set<Block> blocks);
}
