// Stand-in for Sable's entry point: HELPER finds the sub-level holding a position (none in the stand-in world) and
// projects positions out of it.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class Sable {
    public static final Helper HELPER = new Helper();

    private Sable() {
    }

    public static final class Helper {
        private Helper() {
        }

        public SubLevel getContaining(Entity entity) {
            return getContaining(entity.level(), entity.position());
        }

        public SubLevel getContaining(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
            return getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
        }

        public SubLevel getContaining(Level level, BlockPos pos) {
            return getContaining(level, Vec3.atCenterOf(pos));
        }

        /** A sub-level's blocks sit in its own level; the stand-in holds the plot level's sub-level by that level. */
        public SubLevel getContaining(Level level, Vec3 pos) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) return null;
            for (SubLevel s : container.getAllSubLevels()) {
                if (!s.isRemoved() && s.getLevel() == level) return s;
            }
            return null;
        }

        /** The sub-levels of the level whose bounds meet the box. */
        public Iterable<SubLevel> getAllIntersecting(Level level, dev.ryanhcode.sable.companion.math.BoundingBox3d box) {
            java.util.List<SubLevel> hits = new java.util.ArrayList<>();
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) return hits;
            for (SubLevel s : container.getAllSubLevels()) {
                if (!s.isRemoved() && s.boundingBox().intersects(box)) hits.add(s);
            }
            return hits;
        }

        public Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
            SubLevel s = getContaining(level, pos);
            return s == null ? pos : s.logicalPose().transformPosition(pos);
        }
    }
}
