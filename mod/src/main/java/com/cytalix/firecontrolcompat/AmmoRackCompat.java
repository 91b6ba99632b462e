/*
 * Reads and changes an ammo rack block entity through its item handler. Each public method looks
 * up the rack at a position and returns an empty or zero result when there is no rack or its
 * handler can't be read. take honours the rack's filter item, while count and store ignore it.
 * findNearest locates the closest rack around a point by matching block-entity ids.
 */
package com.cytalix.firecontrolcompat;

import com.cainiao1053.cbcmoreshells.blocks.ammo_rack.AmmoRackBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;

public final class AmmoRackCompat {
    private static final String RACK_ID = "cbcmoreshells:ammo_rack";

    private AmmoRackCompat() {}

    public static boolean isRack(Level level, BlockPos pos) {
        // The mod check comes first, so the rack class is only touched when the mod is present.
        return FireControlCompat.isModLoaded("cbcmoreshells") && rack(level, pos) != null;
    }

    public static ItemStack wanted(Level level, BlockPos pos) {
        AmmoRackBlockEntity rack = rack(level, pos);
        if (rack == null) return ItemStack.EMPTY;
        try {
            // An empty result means no filter is set, which take treats as accepting any item.
            ItemStack wanted = rack.getFilter() == null ? ItemStack.EMPTY : rack.getFilter().getFilter();
            return wanted == null ? ItemStack.EMPTY : wanted;
        } catch (Throwable t) {
            FireControlCompat.LOGGER.debug("[firecontrolcompat] rack filter read failed at {}", pos, t);
            return ItemStack.EMPTY;
        }
    }

    public static int count(Level level, BlockPos pos) {
        AmmoRackBlockEntity rack = rack(level, pos);
        IItemHandler handler = rack == null ? null : handler(rack);
        if (handler == null) return 0;
        int total = 0;
        // Counts every item in every slot, whether or not it matches the filter.
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            total += handler.getStackInSlot(slot).getCount();
        }
        return total;
    }

    public static ItemStack take(Level level, BlockPos pos) {
        AmmoRackBlockEntity rack = rack(level, pos);
        IItemHandler handler = rack == null ? null : handler(rack);
        if (handler == null) return ItemStack.EMPTY;

        ItemStack wanted = wanted(level, pos);
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack found = handler.getStackInSlot(slot);
            // Skips empty slots and, when a filter is set, any slot whose item or components
            // differ from it.
            if (found.isEmpty() || (!wanted.isEmpty() && !ItemStack.isSameItemSameComponents(wanted, found))) continue;
            // Extracts one item for real. A slot that gives nothing is passed over in favour of
            // the next one.
            ItemStack extracted = handler.extractItem(slot, 1, false);
            if (!extracted.isEmpty()) return extracted;
        }
        return ItemStack.EMPTY;
    }

    public static boolean store(Level level, BlockPos pos, ItemStack ammo) {
        AmmoRackBlockEntity rack = rack(level, pos);
        IItemHandler handler = rack == null ? null : handler(rack);
        if (handler == null || ammo.isEmpty()) return false;

        // Inserts a one-item copy, so the caller's stack is not changed here. The method returns
        // true only when the item was fully accepted.
        ItemStack insert = ammo.copyWithCount(1);
        if (handler.insertItem(0, insert, false).isEmpty()) return true;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            insert = ammo.copyWithCount(1);
            if (handler.insertItem(slot, insert, false).isEmpty()) return true;
        }
        return false;
    }

    public static BlockPos findNearest(Level level, Vec3 pos, double radius) {
        if (!FireControlCompat.isModLoaded("cbcmoreshells") || level == null || pos == null) return null;
        BlockPos center = BlockPos.containing(pos);
        // For example, a radius of 2.5 gives r = 3, a 7×7×7 cube of 343 positions. Only racks
        // within 2.5 blocks (6.25 squared) of the point can win.
        int r = (int) Math.ceil(radius);
        BlockPos best = null;
        double bestDist = radius * radius;
        for (BlockPos cursor : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
            // Unloaded positions are skipped before their block entity is read.
            if (!level.isLoaded(cursor) || !RACK_ID.equals(rackId(level, cursor))) continue;
            double dist = Vec3.atCenterOf(cursor).distanceToSqr(pos);
            // Ties go to the position scanned later, since an equal distance also replaces the
            // best.
            if (dist <= bestDist) {
                bestDist = dist;
                // betweenClosed reuses one mutable position, so it must be copied before it is
                // kept.
                best = cursor.immutable();
            }
        }
        return best;
    }

    private static String rackId(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return be == null ? "" : BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()).toString();
    }

    private static AmmoRackBlockEntity rack(Level level, BlockPos pos) {
        if (level == null || pos == null) return null;
        BlockEntity be = level.getBlockEntity(pos);
        return be instanceof AmmoRackBlockEntity rack ? rack : null;
    }

    private static IItemHandler handler(AmmoRackBlockEntity rack) {
        try {
            return rack.getItemHandler();
        } catch (Throwable t) {
            FireControlCompat.LOGGER.debug("[firecontrolcompat] rack handler read failed", t);
            return null;
        }
    }
}
