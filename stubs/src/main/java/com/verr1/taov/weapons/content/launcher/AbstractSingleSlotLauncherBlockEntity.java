// Stand-in for TaoV Weapons' AbstractSingleSlotLauncherBlockEntity: a launcher with one slot for its own missile kind,
// up to a capacity.
package com.verr1.taov.weapons.content.launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractSingleSlotLauncherBlockEntity extends BlockEntity {
    private final Item missile;
    private final int capacity;
    private int loaded;

    protected AbstractSingleSlotLauncherBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, Item missile,
            int capacity) {
        super(type, pos, state);
        this.missile = missile;
        this.capacity = capacity;
    }

    public boolean canAcceptOuterStack(ItemStack stack) {
        return stack.is(missile);
    }

    /** Loads what fits; returns the rest. */
    public ItemStack insertOuterStack(ItemStack stack, boolean simulate) {
        if (!canAcceptOuterStack(stack)) return stack;
        int moved = Math.min(stack.getCount(), capacity - loaded);
        if (!simulate) {
            loaded += moved;
            setChanged();
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    public int remainingAmmo() {
        return loaded;
    }
}
