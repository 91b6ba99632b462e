// Stand-in for the fire-control mod's IffIdentification: the channels of the enabled transponders on structures.
package com.hooya.stabilizedturret.content.iff;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Collects the non-empty channels of enabled transponders on each live listed sub-level; no
 * container or null ids give an empty set.
 */
public final class IffIdentification {
    private IffIdentification() {
    }

    public static Set<String> channelsForStructure(Level level, Set<UUID> structures) {
        Set<String> out = new HashSet<>();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || structures == null) return out;
        for (UUID id : structures) {
            SubLevel structure = container.getSubLevel(id);
            if (structure == null || structure.isRemoved()) continue;
            for (BlockEntity be : structure.getLevel().blockEntities()) {
                if (be instanceof IffTransponderBlockEntity t && t.isEnabled() && !t.getChannel().isEmpty()) {
                    out.add(t.getChannel());
                }
            }
        }
        return out;
    }
}
