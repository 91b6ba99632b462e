// Stand-in for the fire-control mod's MianbaoAircraftGuidanceHandler: the per-tick guidance of aircraft-launched rounds,
// subscribed to the end of each server tick;
// here only their fuze runs: a round flagged CreateFireControlAircraftGuided goes off when its path this tick passed
// within range of the centre of mass of its target (CreateFireControlAircraftTarget).
package com.hooya.stabilizedturret.content.controller;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoAircraftGuidanceHandler {
    private static final double FUZE_RANGE = 4.0;

    private MianbaoAircraftGuidanceHandler() {
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (Entity missile : List.copyOf(level.entitiesView())) {
                CompoundTag data = missile.getPersistentData();
                if (missile.isRemoved() || !data.getBoolean("CreateFireControlAircraftGuided")
                        || !data.hasUUID("CreateFireControlAircraftTarget")) {
                    continue;
                }
                Set<UUID> targets = Set.of(data.getUUID("CreateFireControlAircraftTarget"));
                Vec3 live = missile.position();
                Vec3 previous = live.subtract(missile.getDeltaMovement());
                if (SableMissileFuze.anyCenterOfMassWithinRange(level, targets, previous, live, FUZE_RANGE)) {
                    MianbaoMissileDetonation.detonate(missile, live);
                }
            }
        }
    }
}
