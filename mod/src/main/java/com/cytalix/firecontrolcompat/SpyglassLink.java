/*
 * Links a spyglass item to up to 16 maid UUIDs, stored in the stack's custom data as a list of
 * compounds under one key. The linkedMaids method reads that list, and toggle adds or removes one
 * id and then rewrites the whole list.
 */
package com.cytalix.firecontrolcompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class SpyglassLink {
    private static final String KEY = "FireControlMaids";
    private static final String ID_TAG = "Id";

    public static final int MAX_LINKS = 16;

    private SpyglassLink() {
    }

    public static boolean isSpyglass(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.is(Items.SPYGLASS);
    }

    /**
     * Reads from a copy of the custom data tag and skips entries without a UUID. A stack that is
     * not a spyglass, or has no list under the key, yields an empty immutable list.
     */
    public static List<UUID> linkedMaids(ItemStack stack) {
        if (!isSpyglass(stack)) {
            return List.of();
        }
        CustomData custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = custom.copyTag();
        if (!tag.contains(KEY, Tag.TAG_LIST)) {
            return List.of();
        }
        ListTag list = tag.getList(KEY, Tag.TAG_COMPOUND);
        List<UUID> ids = new ArrayList<>(list.size());
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            if (entry.hasUUID(ID_TAG)) {
                ids.add(entry.getUUID(ID_TAG));
            }
        }
        return ids;
    }

    /**
     * Returns true only when the id is added. Removing an id returns false, and so does a full
     * list: with 16 links, a new id returns false and changes nothing. Only the first occurrence
     * of a duplicated id is removed.
     */
    public static boolean toggle(ItemStack stack, UUID maid) {
        if (!isSpyglass(stack) || maid == null) {
            return false;
        }
        List<UUID> ids = new ArrayList<>(linkedMaids(stack));
        if (ids.remove(maid)) {
            write(stack, ids);
            return false;
        }
        if (ids.size() >= MAX_LINKS) {
            return false;
        }
        ids.add(maid);
        write(stack, ids);
        return true;
    }

    private static void write(ItemStack stack, List<UUID> ids) {
        // Replaces only the list under KEY; other keys in the stack's custom data stay as they
        // were.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            ListTag list = new ListTag();
            for (UUID id : ids) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID(ID_TAG, id);
                list.add(entry);
            }
            tag.put(KEY, list);
        });
    }
}
