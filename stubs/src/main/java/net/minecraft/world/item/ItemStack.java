// Stand-in for Minecraft's ItemStack: an item and a count, with the custom data the mod keeps on it.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.item.component.CustomData;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private CompoundTag customData = new CompoundTag();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item) {
        this(item == null ? null : item.asItem(), 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count);
    }

    public ItemStack(Item item, int count) {
        this.item = item == null ? Items.AIR : item;
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void shrink(int n) { count -= n; }
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }
    public Component getHoverName() { return item.getName(this); }

    /** The stack's custom data (minecraft:custom_data), kept as a tag. */
    public CompoundTag getCustomData() { return customData; }
    public void setCustomData(CompoundTag tag) { customData = tag == null ? new CompoundTag() : tag.copy(); }

    /** The stack's component of that type, or null; only custom data is kept. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return type == DataComponents.CUSTOM_DATA && !customData.isEmpty() ? (T) CustomData.of(customData) : null;
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public <T> T set(DataComponentType<? super T> type, T value) {
        if (type == DataComponents.CUSTOM_DATA) setCustomData(((CustomData) value).copyTag());
        return value;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (type == DataComponents.CUSTOM_DATA) customData = new CompoundTag();
        return old;
    }

    public ItemStack copy() {
        ItemStack c = new ItemStack(item, count);
        c.customData = customData.copy();
        return c;
    }

    public ItemStack copyWithCount(int n) {
        ItemStack c = copy();
        c.count = n;
        return c;
    }

    /** The stack as a tag (id, count, custom data); an empty stack gives an empty tag. */
    public net.minecraft.nbt.Tag saveOptional(net.minecraft.core.HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (isEmpty()) return tag;
        tag.putString("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item)));
        tag.putInt("count", count);
        if (!customData.isEmpty()) {
            CompoundTag components = new CompoundTag();
            components.put("minecraft:custom_data", customData.copy());
            tag.put("components", components);
        }
        return tag;
    }

    /** The stack saved in the tag, or EMPTY when the tag holds none or names an unknown item. */
    public static ItemStack parseOptional(net.minecraft.core.HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || !tag.contains("id")) return EMPTY;
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(tag.getString("id"));
        Item item = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id);
        if (item == null) return EMPTY;
        ItemStack stack = new ItemStack(item, Math.max(1, tag.getInt("count")));
        stack.setCustomData(tag.getCompound("components").getCompound("minecraft:custom_data"));
        return stack;
    }

    /** The non-empty stack as a tag, as saveOptional. */
    public net.minecraft.nbt.Tag save(net.minecraft.core.HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return saveOptional(registries);
    }

    /** The stack saved in the tag, or nothing when it holds none or names an unknown item. */
    public static java.util.Optional<ItemStack> parse(net.minecraft.core.HolderLookup.Provider registries,
            net.minecraft.nbt.Tag tag) {
        ItemStack stack = tag instanceof CompoundTag compound ? parseOptional(registries, compound) : EMPTY;
        return stack.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(stack);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.customData.equals(b.customData);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
