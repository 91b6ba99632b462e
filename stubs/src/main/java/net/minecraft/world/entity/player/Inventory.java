// Stand-in for Minecraft's Inventory: a player's 36 storage slots; the selected hotbar slot (0-8) is the main hand.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    public int selected;

    public Inventory() {
        clearContent();
    }

    /** Puts the stack into matching then empty slots; true when all of it fit. The stack keeps what is left. */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
                ItemStack held = items[i];
                boolean fits = pass == 0 ? !held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack) : held.isEmpty();
                if (!fits) continue;
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize() - held.getCount());
                if (moved <= 0) continue;
                items[i] = stack.copyWithCount(held.getCount() + moved);
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }

    /**
     * Removes up to max items that match from the inventory and then the crafting slots, and returns how many went;
     * a max of 0 only counts them.
     */
    public int clearOrCountMatchingItems(java.util.function.Predicate<ItemStack> matches, int max,
                                         net.minecraft.world.Container craftSlots) {
        int found = 0;
        for (int i = 0; i < items.length; i++) {
            found += take(matches, max, found, items[i]);
        }
        for (int i = 0; craftSlots != null && i < craftSlots.getContainerSize(); i++) {
            found += take(matches, max, found, craftSlots.getItem(i));
        }
        return found;
    }

    private static int take(java.util.function.Predicate<ItemStack> matches, int max, int found, ItemStack stack) {
        if (stack.isEmpty() || !matches.test(stack)) return 0;
        if (max == 0) return stack.getCount();
        int taken = Math.min(stack.getCount(), max - found);
        stack.shrink(taken);
        return taken;
    }

    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }
    /** The stack in the selected hotbar slot: what the main hand holds. */
    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items[selected] : ItemStack.EMPTY; }
    public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); }
}
