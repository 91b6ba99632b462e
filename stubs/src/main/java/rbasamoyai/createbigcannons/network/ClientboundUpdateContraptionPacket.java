// Stand-in for Create Big Cannons' ClientboundUpdateContraptionPacket: changed blocks of a contraption, for clients.
package rbasamoyai.createbigcannons.network;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public record ClientboundUpdateContraptionPacket(int entityId,
                                                 Map<BlockPos, StructureTemplate.StructureBlockInfo> changes) {
    public static ClientboundUpdateContraptionPacket entity(Entity entity,
                                                            Map<BlockPos, StructureTemplate.StructureBlockInfo> changes) {
        return new ClientboundUpdateContraptionPacket(entity.getId(), Map.copyOf(changes));
    }

    public static ClientboundUpdateContraptionPacket entity(Entity entity, BlockPos pos,
                                                            StructureTemplate.StructureBlockInfo info) {
        return new ClientboundUpdateContraptionPacket(entity.getId(), Map.of(pos, info));
    }
}
