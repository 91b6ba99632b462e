// Stand-in for CBC More Shells' AmmoRackBlockEntity: an ammunition rack with a few slots and an optional item filter.
package com.cainiao1053.cbcmoreshells.blocks.ammo_rack;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

public class AmmoRackBlockEntity extends BlockEntity {
    public static final Block BLOCK = new Block(BlockBehaviour.Properties.of());
    public static final BlockEntityType<AmmoRackBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
        ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "ammo_rack"),
        new BlockEntityType<>(AmmoRackBlockEntity::new, Set.of(BLOCK)));
    private static final int SLOTS = 4;

    private final ItemStack[] slots = new ItemStack[SLOTS];
    private final Filter filter = new Filter();
    private final IItemHandler handler = new Slots();

    public AmmoRackBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public Filter getFilter() { return filter; }
    public IItemHandler getItemHandler() { return handler; }

    /** The item the rack is set to hold; empty (as here) takes any. */
    public static final class Filter {
        private final ItemStack filter = ItemStack.EMPTY;

        public ItemStack getFilter() { return filter; }
    }

    private final class Slots implements IItemHandler {
        @Override
        public int getSlots() { return SLOTS; }

        @Override
        public ItemStack getStackInSlot(int slot) { return slots[slot]; }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            ItemStack held = slots[slot];
            if (stack.isEmpty()) return ItemStack.EMPTY;
            if (!filter.getFilter().isEmpty() && !ItemStack.isSameItemSameComponents(filter.getFilter(), stack)) return stack;
            if (!held.isEmpty() && !ItemStack.isSameItemSameComponents(held, stack)) return stack;
            int room = stack.getMaxStackSize() - held.getCount();
            int moved = Math.min(room, stack.getCount());
            if (moved <= 0) return stack;
            if (!simulate) {
                slots[slot] = stack.copyWithCount(held.getCount() + moved);
                setChanged();
            }
            return stack.getCount() == moved ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack held = slots[slot];
            int moved = Math.min(amount, held.getCount());
            if (moved <= 0) return ItemStack.EMPTY;
            if (!simulate) {
                slots[slot] = held.getCount() == moved ? ItemStack.EMPTY : held.copyWithCount(held.getCount() - moved);
                setChanged();
            }
            return held.copyWithCount(moved);
        }
    }
}
