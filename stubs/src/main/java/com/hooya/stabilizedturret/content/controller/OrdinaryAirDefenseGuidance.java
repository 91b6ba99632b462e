// Stand-in for the fire-control mod's OrdinaryAirDefenseGuidance: takes over ordinary air-defence missiles for a
// controller (the mod's mixins hook its adopt) and guides them along the controller's aim beam at the end of each
// server tick.
package com.hooya.stabilizedturret.content.controller;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "create_fire_control")
public final class OrdinaryAirDefenseGuidance {
    private static final Map<Entity, StabilizerControllerBlockEntity> ADOPTED = new WeakHashMap<>();

    private OrdinaryAirDefenseGuidance() {
    }

    public static void adopt(Entity missile, StabilizerControllerBlockEntity controller) {
        ADOPTED.put(missile, controller);
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        for (Entity missile : List.copyOf(ADOPTED.keySet())) {
            StabilizerControllerBlockEntity controller = ADOPTED.get(missile);
            if (missile.isRemoved()) ADOPTED.remove(missile);
            else tick(missile);
            if (!missile.isRemoved()) ride(missile, controller);
        }
    }

    /** Steers the missile along its controller's aim beam, toward the beam's point one tick's flight ahead of it. */
    private static void ride(Entity missile, StabilizerControllerBlockEntity controller) {
        Vec3 origin = controller == null ? null : controller.getMeasuredAimOrigin();
        Vec3 aim = controller == null ? null : controller.getMeasuredAimDirection();
        if (origin == null || aim == null || aim.lengthSqr() < 1.0E-12) return;
        Vec3 beam = aim.normalize();
        double ahead = missile.position().subtract(origin).dot(beam) + missile.getDeltaMovement().length();
        BeamRidingGuidance.guide(missile, origin.add(beam.scale(ahead)));
    }

    /** How an adopted missile speeds up: from the launch speed (the distance over 100 ticks, at least 1) to 17. */
    public static AcceleratingMissileIntercept.SpeedProfile speedProfile(double initialDistance) {
        return new AcceleratingMissileIntercept.SpeedProfile(Math.max(1.0, initialDistance / 100.0), 17.0, 60);
    }

    /** One guidance step of an adopted missile: it is dropped after 400 ticks of flight. */
    public static void tick(Entity missile) {
        if (missile != null && missile.tickCount > 400) {
            ADOPTED.remove(missile);
            missile.discard();
        }
    }

    /** Whether the type is one of the pack's ordinary air-defence rounds: its portable air-defence missile. */
    public static boolean isOrdinaryType(EntityType<?> type) {
        return type != null && type == net.mcreator.myfirstmod.init.MianbaosModernwarfareModEntities.PORTABLEANTIAIRMISSILETANSHE.get();
    }
}
