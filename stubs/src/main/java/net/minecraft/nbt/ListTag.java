// Stand-in for Minecraft's ListTag: an NBT list whose elements share one type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    final List<Object> items = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public byte getElementType() {
        return items.isEmpty() ? TAG_END : Tag.idOf(items.get(0));
    }

    public int size() { return items.size(); }
    public boolean isEmpty() { return items.isEmpty(); }

    public boolean add(Tag tag) {
        addValue(tag);
        return true;
    }

    void addValue(Object value) {
        if (!items.isEmpty() && Tag.idOf(value) != getElementType()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + Tag.idOf(value) + " to list of " + getElementType());
        }
        items.add(value);
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /**
     * A non-string element gives "" here, where the game returns the element's string form.
     */
    public String getString(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof String s ? s : "";
    }

    @Override
    public ListTag copy() {
        ListTag l = new ListTag();
        items.forEach(v -> l.items.add(CompoundTag.copyOf(v)));
        return l;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ListTag l) || l.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!java.util.Objects.deepEquals(items.get(i), l.items.get(i))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return items.size();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
