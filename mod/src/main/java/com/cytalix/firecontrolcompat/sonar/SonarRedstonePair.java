/*
 * Stores a pair of single-item stacks, a first and a second half, in one compound in a block
 * entity's persistent data, and reads them back. set copies each stack with its count forced to 1
 * (empty stays empty), serializes both with the level's registry access, replaces the whole
 * compound and marks the block entity changed. of parses each half back through read, and bound
 * and describe are built on of. Writing and reading both need the block entity to be in a level,
 * because serialization uses its registries.
 */
package com.cytalix.firecontrolcompat.sonar;

import com.cytalix.firecontrolcompat.FireControlCompat;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Persisted Create-frequency bindings for wireless sonar outputs, stored in the block entity's
 * persistent data. Read failures fall back to empty stacks.
 */
public final class SonarRedstonePair {
    /**
     * Compound in persistent data that holds the "First" and "Second" halves; clear removes it as
     * a whole.
     */
    public static final String KEY = "firecontrolcompat:sonar_redstone";

    private static final String FIRST = "First";
    private static final String SECOND = "Second";

    private SonarRedstonePair() {
    }

    public static ItemStack[] of(BlockEntity blockEntity) {
        return new ItemStack[] {read(blockEntity, FIRST), read(blockEntity, SECOND)};
    }

    /**
     * Returns false and writes nothing when the block entity is null, has no level, or
     * serialization throws. Both halves are always overwritten together, so a caller changing one
     * half must pass the other's current value.
     */
    public static boolean set(BlockEntity blockEntity, ItemStack first, ItemStack second) {
        if (blockEntity == null) {
            return false;
        }
        try {
            HolderLookup.Provider lookup = registries(blockEntity);
            if (lookup == null) {
                return false;
            }
            CompoundTag root = blockEntity.getPersistentData();
            CompoundTag pair = new CompoundTag();
            // Counts are saved as 1: a held stack of 16 is stored with count 1, and an empty or
            // null stack is stored as an empty stack.
            pair.put(FIRST, normalize(first).saveOptional(lookup));
            pair.put(SECOND, normalize(second).saveOptional(lookup));
            root.put(KEY, pair);
            blockEntity.setChanged();
            return true;
        } catch (Throwable e) {
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] sonar redstone: could not file the pair on the computer: {}",
                    e.toString());
            return false;
        }
    }

    public static void clear(BlockEntity blockEntity) {
        if (blockEntity == null) {
            return;
        }
        try {
            blockEntity.getPersistentData().remove(KEY);
            blockEntity.setChanged();
        } catch (Throwable ignored) {
        }
    }

    /**
     * True when either half parses to a non-empty stack; a stored compound whose halves are both
     * empty counts as unbound.
     */
    public static boolean bound(BlockEntity blockEntity) {
        ItemStack[] items = of(blockEntity);
        return !items[0].isEmpty() || !items[1].isEmpty();
    }

    /**
     * Joins the two item ids with "|", and "-" stands for an empty half: a stone stack and an
     * empty stack give "minecraft:stone|-".
     */
    public static String describe(ItemStack first, ItemStack second) {
        return itemId(first) + "|" + itemId(second);
    }

    public static String describe(BlockEntity blockEntity) {
        ItemStack[] items = of(blockEntity);
        return describe(items[0], items[1]);
    }

    private static String itemId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "-";
        }
        try {
            return String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        } catch (Throwable ignored) {
            // If the registry lookup throws, the item's own string form is used instead.
            return String.valueOf(stack.getItem());
        }
    }

    private static ItemStack normalize(ItemStack source) {
        if (source == null || source.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Works on a copy, so setting the count never changes the caller's stack.
        ItemStack one = source.copy();
        one.setCount(1);
        return one;
    }

    private static HolderLookup.Provider registries(BlockEntity blockEntity) {
        try {
            Level level = blockEntity == null ? null : blockEntity.getLevel();
            return level == null ? null : level.registryAccess();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static ItemStack read(BlockEntity blockEntity, String side) {
        if (blockEntity == null) {
            return ItemStack.EMPTY;
        }
        try {
            CompoundTag root = blockEntity.getPersistentData();
            if (!root.contains(KEY)) {
                return ItemStack.EMPTY;
            }
            CompoundTag pair = root.getCompound(KEY);
            if (!pair.contains(side)) {
                return ItemStack.EMPTY;
            }
            HolderLookup.Provider lookup = registries(blockEntity);
            // Without a level there are no registries to parse with, so a stored half still reads
            // as empty.
            return lookup == null ? ItemStack.EMPTY : ItemStack.parseOptional(lookup, pair.getCompound(side));
        } catch (Throwable ignored) {
            return ItemStack.EMPTY;
        }
    }
}
