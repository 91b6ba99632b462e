// Stand-in for Sable's LevelPlot: where a sub-level's blocks sit in its own level, as a box of block positions.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

public class LevelPlot {
    private BoundingBox3ic boundingBox = new BoundingBox3i(0, 0, 0, 0, 0, 0);
    private final net.minecraft.world.level.Level level;

    public LevelPlot(net.minecraft.world.level.Level level) {
        this.level = level;
    }

    /** The block entities in the plot's level that act on the sub-level. */
    public java.util.List<dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor> getBlockEntityActors() {
        java.util.List<dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor> out = new java.util.ArrayList<>();
        if (level == null) return out;
        for (net.minecraft.world.level.block.entity.BlockEntity be : level.blockEntities()) {
            if (be instanceof dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor actor) out.add(actor);
        }
        return out;
    }

    public BoundingBox3ic getBoundingBox() { return boundingBox; }
    public void setBoundingBox(BoundingBox3ic box) { boundingBox = box; }
}
