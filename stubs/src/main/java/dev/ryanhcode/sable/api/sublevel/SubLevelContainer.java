// Stand-in for Sable's SubLevelContainer: the sub-levels that a level holds (none unless added).
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();
    private final Level level;
    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();

    private SubLevelContainer(Level level) {
        this.level = level;
    }

    public static synchronized SubLevelContainer getContainer(Level level) {
        return level == null ? null : CONTAINERS.computeIfAbsent(level, SubLevelContainer::new);
    }

    public Level getLevel() { return level; }
    public Collection<SubLevel> getAllSubLevels() { return subLevels.values(); }
    public SubLevel getSubLevel(UUID id) { return subLevels.get(id); }

    /** Adds a sub-level to this level, as if one had been assembled. */
    public void add(SubLevel subLevel) { subLevels.put(subLevel.getUniqueId(), subLevel); }
}
