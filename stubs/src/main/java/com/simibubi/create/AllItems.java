// Stand-in for Create's AllItems: the Create items the mod checks for.
package com.simibubi.create;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AllItems {
    public static final Entry WRENCH = new Entry(new Item(new Item.Properties().stacksTo(1)));

    private AllItems() {
    }

    /** A Create item entry. */
    public static final class Entry {
        private final Item item;

        private Entry(Item item) {
            this.item = item;
        }

        public Item get() {
            return item;
        }

        public boolean isIn(ItemStack stack) {
            return stack != null && stack.is(item);
        }
    }
}
