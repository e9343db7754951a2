// Stand-in for Minecraft 1.21.1: net.minecraft.nbt.CompoundTag, a string-keyed map of tags with typed accessors.
package net.minecraft.nbt;

import java.util.*;

public class CompoundTag implements Tag {
    private static final NumericTag ZERO = new NumericTag(TAG_INT, 0);
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag value) { return tags.put(key, Objects.requireNonNull(value, "Null tag for " + key)); }
    public void putInt(String key, int v) { tags.put(key, new NumericTag(TAG_INT, v)); }
    public void putLong(String key, long v) { tags.put(key, new NumericTag(TAG_LONG, v)); }
    public void putFloat(String key, float v) { tags.put(key, new NumericTag(TAG_FLOAT, v)); }
    public void putDouble(String key, double v) { tags.put(key, new NumericTag(TAG_DOUBLE, v)); }
    public void putBoolean(String key, boolean v) { tags.put(key, new NumericTag(TAG_BYTE, (byte) (v ? 1 : 0))); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l}));
    }

    public boolean contains(String key) { return tags.containsKey(key); }
    public boolean hasUUID(String key) { return tags.get(key) instanceof IntArrayTag a && a.getAsIntArray().length == 4; }
    /**
     * Casts without checks, so another tag type throws ClassCastException here, where Minecraft
     * throws IllegalArgumentException.
     */
    public UUID getUUID(String key) {
        int[] a = ((IntArrayTag) tags.get(key)).getAsIntArray();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
    private NumericTag num(String key) { return tags.get(key) instanceof NumericTag n ? n : ZERO; }
    public int getInt(String key) { return num(key).getAsInt(); }
    public long getLong(String key) { return num(key).getAsLong(); }
    public float getFloat(String key) { return num(key).getAsFloat(); }
    public double getDouble(String key) { return num(key).getAsDouble(); }
    public boolean getBoolean(String key) { return getInt(key) != 0; }
    public String getString(String key) { return tags.get(key) instanceof StringTag s ? s.getAsString() : ""; }
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type) ? l : new ListTag();
    }

    @Override public byte getId() { return TAG_COMPOUND; }
    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }
    @Override public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Joins key:value pairs with no quoting of keys and none of the SNBT type suffixes (1b, 2L,
     * 3.0f) that Minecraft prints.
     */
    @Override public String toString() {
        StringJoiner j = new StringJoiner(",", "{", "}");
        tags.forEach((k, v) -> j.add(k + ":" + v));
        return j.toString();
    }
}
