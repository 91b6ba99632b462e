// Stand-in for Sable's SubLevel: a moving structure (a plot) with its own level and pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class SubLevel {
    private final UUID id;
    private final Level level;
    private final Pose3d pose = new Pose3d();
    private final LevelPlot plot;
    private boolean removed;
    private BoundingBox3d boundingBox = new BoundingBox3d(0, 0, 0, 0, 0, 0);

    public SubLevel(UUID id, Level level) {
        this.id = id;
        this.level = level;
        this.plot = new LevelPlot(level);
    }

    public UUID getUniqueId() { return id; }
    public Level getLevel() { return level; }
    public Pose3d logicalPose() { return pose; }
    public LevelPlot getPlot() { return plot; }
    public boolean isRemoved() { return removed; }
    public void markRemoved() { removed = true; }

    /** The sub-level's bounds in its parent level. */
    public BoundingBox3d boundingBox() { return boundingBox; }
    public void setBoundingBox(BoundingBox3d box) { boundingBox = box; }
}
