// Stand-in for the fire-control mod's MathematicalMissileManager: the guided rounds it flies as mathematical (virtual)
// missiles, per level, moved by their motion each step; it adopts rounds as the pack's guidance hands them over.
package com.hooya.stabilizedturret.content.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "create_fire_control")
public final class MathematicalMissileManager {
    private static final Set<Entity> FLYING = new CopyOnWriteArraySet<>();

    private MathematicalMissileManager() {
    }

    /** The pack takes a round over as a mathematical missile. */
    public static void adopt(Entity missile) {
        if (missile != null) FLYING.add(missile);
    }

    public static boolean contains(Entity missile) {
        return missile != null && FLYING.contains(missile);
    }

    /** The live rounds it flies in the level. */
    public static List<Entity> missiles(ServerLevel level) {
        List<Entity> out = new ArrayList<>();
        for (Entity missile : FLYING) {
            if (missile.isRemoved()) {
                FLYING.remove(missile);
            } else if (missile.level() == level) {
                out.add(missile);
            }
        }
        return out;
    }

    public static int activeCount() {
        return (int) FLYING.stream().filter(missile -> !missile.isRemoved()).count();
    }

    /** The live round with the id in the level, or null. */
    public static Entity find(ServerLevel level, UUID id) {
        for (Entity missile : missiles(level)) {
            if (missile.getUUID().equals(id)) return missile;
        }
        return null;
    }

    /** One step of flight: the round moves by its motion. */
    public static void advance(Entity missile) {
        if (missile == null || missile.isRemoved()) return;
        missile.setPos(missile.position().add(missile.getDeltaMovement()));
        missile.tickCount++;
    }

    /** The per-tick sync of the rounds to the clients, at the end of each server tick; nothing is sent here. */
    @SubscribeEvent
    public static void sync(ServerTickEvent.Post event) {
    }
}
