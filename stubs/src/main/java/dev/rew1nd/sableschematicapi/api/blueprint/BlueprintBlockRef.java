// Stand-in for Sable Schematic API's BlueprintBlockRef: a block in a blueprint, by blueprint sub-level and local position.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;

public record BlueprintBlockRef(int subLevelId, BlockPos localPos) {
}
