/*
 * Once per server tick, goes through every loaded controller's three launcher lists and makes sure
 * each rack has one round entity, created from the item in that rack's slot. SHOWN remembers that
 * entity per dimension and position, so a rack with a live round is skipped until that entity is
 * removed. Racks whose slot is empty or holds another item get no round, and their entry is
 * dropped.
 */
package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Shows one round on the rail of each launcher bound to a loaded fire-control computer whose slot 0 holds one of this
 * mod's rounds. {@link RackMountedRounds} then keeps it on the rail and takes it away once the rack no longer keeps
 * its round.
 */
@EventBusSubscriber(modid = "firecontrolcompat")
public final class RackRoundDisplay {
    /** The round shown on each rack. */
    private static final Map<GlobalPos, Entity> SHOWN = new ConcurrentHashMap<>();

    private RackRoundDisplay() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Pre event) {
        for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            // Controllers not in a ServerLevel are skipped, because entities are only created and
            // mounted on the server.
            if (controller.isRemoved() || !(controller.getLevel() instanceof ServerLevel level)) {
                continue;
            }
            // All three binding lists are handled alike; a rack bound in two lists is visited
            // twice, but the second visit finds the live round and returns.
            for (List<BindingRef> launchers : List.of(controller.getMissileLaunchers(),
                    controller.getAaMissileLaunchers(), controller.getAircraftMissileRacks())) {
                for (BindingRef launcher : launchers) {
                    show(level, launcher.pos());
                }
            }
        }
    }

    private static void show(ServerLevel level, BlockPos rack) {
        // The dimension is part of the key so equal coordinates in two dimensions stay apart, and
        // immutable() keeps a mutable position from shifting the key later.
        GlobalPos key = GlobalPos.of(level.dimension(), rack.immutable());
        Entity shown = SHOWN.get(key);
        // Only a removed entity lets a new one be created, so a rack gets at most one live round
        // at a time.
        if (shown != null && !shown.isRemoved()) {
            return;
        }
        ItemStack stack = BeamMissileCompat.atgmSlotStack(level, rack);
        EntityType<?> type = stack == null || stack.isEmpty() ? null : roundOf(stack.getItem());
        Entity round = type == null ? null : type.create(level);
        // An empty stack, an unknown item and a failed create all end here and clear the rack's
        // entry.
        if (round == null) {
            SHOWN.remove(key);
            return;
        }
        RackMountedRounds.mount(level, rack, round);
        SHOWN.put(key, round);
    }

    /** The entity type of this mod's round item, or null for any other item. */
    private static EntityType<?> roundOf(Item item) {
        if (item == BeamMissileRegistry.INFRARED_MISSILE.get()) {
            return BeamMissileRegistry.INFRARED_TANSHE.get();
        }
        if (item == BeamMissileRegistry.IR_ATGM.get()) {
            return BeamMissileRegistry.IR_ATGM_TANSHE.get();
        }
        if (item == BeamMissileRegistry.HEAVY_AIR_DEFENSE_MISSILE.get()) {
            return BeamMissileRegistry.HEAVY_AA_TANSHE.get();
        }
        if (item == BeamMissileRegistry.NEVA_MISSILE.get()) {
            return BeamMissileRegistry.NEVA_TANSHE.get();
        }
        if (item == BeamMissileRegistry.BEAM_RIDING_MISSILE.get()) {
            return BeamMissileRegistry.BEAMRIDER_TANSHE.get();
        }
        // Any item outside these six pairs gives null, which makes show clear the rack's entry.
        return item == BeamMissileRegistry.LOITERING_MUNITION.get() ? BeamMissileRegistry.LOITERING_TANSHE.get() : null;
    }
}
