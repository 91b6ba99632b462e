// Stand-in for the fire-control mod's MianbaoAircraftCompat: the weapon kinds of an aircraft's racks.
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public final class MianbaoAircraftCompat {
    private MianbaoAircraftCompat() {
    }

    /**
     * The weapon kind of the round loaded in the rack's slot 0: the pack's air-to-ground missile is a direct
     * air-to-ground weapon; an empty rack, another mod's round or no rack at all is none (null).
     */
    public static WeaponType weaponAt(Level level, BindingRef rack) {
        net.minecraft.world.Container box = LauncherSlot.of(level, rack);
        if (box == null) return null;
        return box.getItem(0).is(net.mcreator.myfirstmod.init.MianbaosModernwarfareModItems.ANTITANKMISSILE_2.get())
            ? WeaponType.AIR_TO_GROUND_DIRECT : null;
    }

    /** Whether the block is one of the pack's aircraft weapon racks: a block with a slotted block entity (its rounds). */
    public static boolean isRack(net.minecraft.world.level.block.state.BlockState state) {
        return state != null && state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock
            && net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()) != null
            && "mianbaos_modernwarfare".equals(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace());
    }

    /** Releases one round of the rack: takes it from the rack's slot 0; false when the rack holds none. */
    public static boolean fireOne(Level level, BindingRef rack, WeaponType weapon) {
        if (weapon == null || weapon == WeaponType.NONE) return false;
        return LauncherSlot.takeOne(level, rack);
    }

    /** The world velocity of the aircraft carrying the point; zero here, where sub-levels keep still. */
    public static net.minecraft.world.phys.Vec3 carrierVelocityAtPoint(Level level, BindingRef rack,
                                                                      net.minecraft.world.phys.Vec3 point) {
        return net.minecraft.world.phys.Vec3.ZERO;
    }

    /** Whether two rack block ids are the same kind of rack. */
    public static boolean isSameRackVariant(net.minecraft.resources.ResourceLocation actual,
                                            net.minecraft.resources.ResourceLocation expected) {
        return actual != null && actual.equals(expected);
    }

    public enum WeaponType {
        NONE, CLOSE, AIR_TO_GROUND_DIRECT, LASER_GUIDED;

        public Component displayName() {
            return Component.literal(name());
        }
    }
}
