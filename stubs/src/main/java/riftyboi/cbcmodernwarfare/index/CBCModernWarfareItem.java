// Stand-in for CBC Modern Warfare's item index: the entries of its own items that the mod names.
package riftyboi.cbcmodernwarfare.index;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CBCModernWarfareItem {
    public static final Entry<Item> APDS_MEDIUMCANNON_ROUND = new Entry<>(() -> new Item(new Item.Properties()));

    private CBCModernWarfareItem() {
    }

    /** An item of the other mod, made once on first use. */
    public static final class Entry<T extends Item> implements Supplier<T> {
        private final Supplier<T> factory;
        private T item;

        private Entry(Supplier<T> factory) {
            this.factory = factory;
        }

        @Override
        public synchronized T get() {
            if (item == null) item = factory.get();
            return item;
        }

        public ItemStack asStack() {
            return new ItemStack(get());
        }
    }
}
