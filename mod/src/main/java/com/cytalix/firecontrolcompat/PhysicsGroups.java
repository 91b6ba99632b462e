package com.cytalix.firecontrolcompat;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sable physics bodies (sub-levels) of a level and the groups they form. A group is a body together with every body
 * welded to it, directly or through others.
 */
public final class PhysicsGroups {
    private PhysicsGroups() {
    }

    /** The body and every body welded to it, the body first; empty for no body. */
    public static Set<UUID> group(Level level, UUID body) {
        Set<UUID> group = new LinkedHashSet<>();
        if (body == null) {
            return group;
        }
        Deque<UUID> open = new ArrayDeque<>();
        open.add(body);
        group.add(body);
        while (!open.isEmpty()) {
            Set<UUID> partners = new LinkedHashSet<>();
            ToolgunWelds.addWeldPartners(partners, open.poll());
            for (UUID partner : partners) {
                if (group.add(partner)) {
                    open.add(partner);
                }
            }
        }
        return group;
    }

    /** The bodies of the level whose bounds, grown by inflate on every side, hold the point. */
    public static Set<UUID> bodiesContaining(Level level, Vec3 point, double inflate) {
        Set<UUID> bodies = new LinkedHashSet<>();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || point == null) {
            return bodies;
        }
        for (SubLevel body : container.getAllSubLevels()) {
            if (body == null || body.isRemoved() || body.getUniqueId() == null) {
                continue;
            }
            AABB box = body.boundingBox().toMojang().inflate(inflate);
            if (point.x >= box.minX && point.x <= box.maxX && point.y >= box.minY && point.y <= box.maxY
                    && point.z >= box.minZ && point.z <= box.maxZ) {
                bodies.add(body.getUniqueId());
            }
        }
        return bodies;
    }

    /** The loaded body with that id, or null. */
    public static SubLevel resolve(Level level, UUID id) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || id == null) {
            return null;
        }
        SubLevel body = container.getSubLevel(id);
        return body == null || body.isRemoved() ? null : body;
    }

    /**
     * The group a launch happened from: the group of the given body, or, without one, the groups of every body within
     * radius of the launch point.
     */
    public static Set<UUID> motherBody(Level level, SubLevel launcher, Vec3 point, double radius) {
        if (launcher != null) {
            return group(level, launcher.getUniqueId());
        }
        Set<UUID> mother = new LinkedHashSet<>();
        for (UUID body : bodiesContaining(level, point, radius)) {
            mother.addAll(group(level, body));
        }
        return mother;
    }
}
