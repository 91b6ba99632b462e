// Stand-in for Sable Schematic API's SableBlueprintBlockMapper: rewrites a block entity's tag on its way into and out
// of a blueprint.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface SableBlueprintBlockMapper {
    default CompoundTag save(BlueprintBlockSaveContext context, CompoundTag state) {
        return state;
    }

    default void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag state) {
    }

    default void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag state) {
    }
}
