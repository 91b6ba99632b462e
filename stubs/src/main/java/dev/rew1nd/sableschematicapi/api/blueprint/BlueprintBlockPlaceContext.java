// Stand-in for Sable Schematic API's BlueprintBlockPlaceContext: what a mapper sees while a block is printed.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;

public interface BlueprintBlockPlaceContext {
    /** Where a blueprint block was printed, or null when it was not. */
    BlockPos mapBlock(BlueprintBlockRef ref);

    /** Where the block being printed is stored. */
    BlockPos storagePos();

    /** The blueprint sub-level the printed block belongs to. */
    int blueprintSubLevelId();

    BlueprintPlaceSession session();
}
