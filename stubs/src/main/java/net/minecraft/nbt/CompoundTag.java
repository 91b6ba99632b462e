// Stand-in for Minecraft's CompoundTag: named NBT values, read back with the game's defaults for absent or mistyped keys.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Set<String> getAllKeys() { return values.keySet(); }
    public int size() { return values.size(); }
    public boolean isEmpty() { return values.isEmpty(); }
    public boolean contains(String key) { return values.containsKey(key); }
    public void remove(String key) { values.remove(key); }

    public byte getTagType(String key) {
        Object v = values.get(key);
        return v == null ? TAG_END : Tag.idOf(v);
    }

    /** True when the key holds a value of the type id, any number counting for 99 as in the game. */
    public boolean contains(String key, int type) {
        byte t = getTagType(key);
        return t == type || type == 99 && t >= TAG_BYTE && t <= TAG_DOUBLE;
    }

    /**
     * Returns the new tag; the game returns the replaced one, or null.
     */
    public Tag put(String key, Tag tag) { values.put(key, tag); return tag; }
    public void putByte(String key, byte v) { values.put(key, v); }
    public void putShort(String key, short v) { values.put(key, v); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putFloat(String key, float v) { values.put(key, v); }
    public void putDouble(String key, double v) { values.put(key, v); }
    public void putString(String key, String v) { values.put(key, v); }
    public void putBoolean(String key, boolean v) { values.put(key, (byte) (v ? 1 : 0)); }
    /**
     * Keeps a copy, unlike the game, whose tag holds the caller's array.
     */
    public void putIntArray(String key, int[] v) { values.put(key, v.clone()); }
    public void putLongArray(String key, long[] v) { values.put(key, v.clone()); }

    public void putUUID(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        values.put(key, new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public boolean hasUUID(String key) {
        return values.get(key) instanceof int[] a && a.length == 4;
    }

    /**
     * Where hasUUID is false this still returns a UUID; the game throws.
     */
    public UUID getUUID(String key) {
        int[] a = values.get(key) instanceof int[] i && i.length == 4 ? i : new int[4];
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /**
     * Numbers, strings and arrays give null here because they are not stored as tags; the game
     * returns a tag for any present key.
     */
    public Tag get(String key) {
        return values.get(key) instanceof Tag t ? t : null;
    }

    /**
     * Floats and doubles truncate toward zero, unlike the game's floor: a stored -1.5 gives -1
     * from getInt, not -2.
     */
    private Number number(String key) {
        return values.get(key) instanceof Number n ? n : 0;
    }

    public byte getByte(String key) { return number(key).byteValue(); }
    public short getShort(String key) { return number(key).shortValue(); }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public int[] getIntArray(String key) {
        return values.get(key) instanceof int[] a ? a : new int[0];
    }

    public long[] getLongArray(String key) {
        return values.get(key) instanceof long[] a ? a : new long[0];
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        if (values.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType)) return l;
        return new ListTag();
    }

    /** Copies the other's values in, over the same keys; nested compounds are merged. */
    public CompoundTag merge(CompoundTag other) {
        other.values.forEach((k, v) -> {
            if (v instanceof CompoundTag sub && values.get(k) instanceof CompoundTag own) own.merge(sub);
            else values.put(k, copyOf(v));
        });
        return this;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        values.forEach((k, v) -> c.values.put(k, copyOf(v)));
        return c;
    }

    static Object copyOf(Object v) {
        if (v instanceof Tag t) return t.copy();
        if (v instanceof int[] a) return a.clone();
        if (v instanceof long[] a) return a.clone();
        if (v instanceof byte[] a) return a.clone();
        return v;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundTag c) || c.values.size() != values.size()) return false;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!java.util.Objects.deepEquals(e.getValue(), c.values.get(e.getKey()))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        values.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(k).append(':')
            .append(v instanceof int[] a ? java.util.Arrays.toString(a) : v instanceof long[] a ? java.util.Arrays.toString(a) : v));
        return out.append('}').toString();
    }
}
