// Stand-in for Copycats+'s BlockUtils: copies block-state properties between blocks.
package com.copycatsplus.copycats.utility;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockUtils {
    private BlockUtils() {
    }

    /** The target state with every property value of the source that the target has too. */
    public static BlockState tryCopyProperties(BlockState from, BlockState to) {
        BlockState result = to;
        for (Property<?> property : from.getProperties()) {
            if (result.hasProperty(property)) result = copy(from, result, property);
        }
        return result;
    }

    private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> property) {
        return to.setValue(property, from.getValue(property));
    }
}
