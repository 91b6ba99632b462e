// Stand-in for Sable's SubLevel: a moving structure (a plot) with its own level and pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class SubLevel {
    private final UUID id;
    private final Level level;
    private final Pose3d pose = new Pose3d();
    private boolean removed;

    public SubLevel(UUID id, Level level) {
        this.id = id;
        this.level = level;
    }

    public UUID getUniqueId() { return id; }
    public Level getLevel() { return level; }
    public Pose3d logicalPose() { return pose; }
    public boolean isRemoved() { return removed; }
    public void markRemoved() { removed = true; }
}
