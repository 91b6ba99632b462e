// Stand-in for the fire-control mod's MissileManager: the virtual missiles of one level, ticked by the mod, which
// detonates one by id.
package com.hooya.stabilizedturret.content.missile;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MissileManager {
    private static final Map<UUID, MissileManager> BY_MISSILE = new ConcurrentHashMap<>();

    private final ServerLevel level;
    private final Map<UUID, VirtualMissile> missiles = new ConcurrentHashMap<>();

    public MissileManager(ServerLevel level) {
        this.level = level;
    }

    public Collection<VirtualMissile> missiles() {
        return List.copyOf(missiles.values());
    }

    /** The mod launches a virtual missile. */
    public void add(VirtualMissile missile) {
        missiles.put(missile.id(), missile);
        BY_MISSILE.put(missile.id(), this);
    }

    /** One step of the manager; the missiles keep their place here. */
    public void tick() {
    }

    /** Sets the missile off at the point: a blast there, and the missile is gone. False without that missile. */
    private static boolean detonate(ServerLevel level, UUID id, Vec3 point) {
        MissileManager manager = BY_MISSILE.remove(id);
        if (manager == null || manager.missiles.remove(id) == null) return false;
        level.explode(null, point.x, point.y, point.z, 3.0F, Level.ExplosionInteraction.NONE);
        return true;
    }
}
