// Stand-in for Sable Schematic API's SableBlueprintMapperRegistry: the mapper of each block-entity type.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntityType;

public final class SableBlueprintMapperRegistry {
    private static final Map<BlockEntityType<?>, SableBlueprintBlockMapper> MAPPERS = new ConcurrentHashMap<>();

    private SableBlueprintMapperRegistry() {
    }

    public static void register(BlockEntityType<?> type, SableBlueprintBlockMapper mapper) {
        MAPPERS.put(type, mapper);
    }

    public static SableBlueprintBlockMapper get(BlockEntityType<?> type) {
        return MAPPERS.get(type);
    }
}
