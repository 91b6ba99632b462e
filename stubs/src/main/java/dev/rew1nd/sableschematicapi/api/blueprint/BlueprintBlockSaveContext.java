// Stand-in for Sable Schematic API's BlueprintBlockSaveContext: what a mapper sees while a block is saved to a blueprint.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public interface BlueprintBlockSaveContext {
    /** The blueprint reference of a block at a world position, when that block is part of the blueprint. */
    Optional<BlueprintBlockRef> blockRef(BlockPos worldPos);

    /** The saved block's position in its blueprint sub-level. */
    BlockPos localPos();
}
