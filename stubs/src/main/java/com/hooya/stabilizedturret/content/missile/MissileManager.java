// Stand-in for the fire-control mod's MissileManager: the virtual missiles of one level (one manager per level), ticked
// by the mod at the end of each server tick, which detonates one by id.
package com.hooya.stabilizedturret.content.missile;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "create_fire_control")
public class MissileManager {
    private static final Map<UUID, MissileManager> BY_MISSILE = new ConcurrentHashMap<>();
    private static final Map<ServerLevel, MissileManager> BY_LEVEL = new ConcurrentHashMap<>();

    private final ServerLevel level;
    private final Map<UUID, VirtualMissile> missiles = new ConcurrentHashMap<>();

    public MissileManager(ServerLevel level) {
        this.level = level;
        BY_LEVEL.put(level, this);
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            MissileManager manager = BY_LEVEL.get(level);
            if (manager != null) manager.tick();
        }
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
