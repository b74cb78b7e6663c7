// Stand-in for Minecraft's numeric NBT tags (int, long, byte, double): one class holding a number.
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    private final Number value;
    private final byte id;
    NumericTag(Number value, byte id) { this.value = value; this.id = id; }
    public Number number() { return value; }
    @Override public byte m_7060_() { return id; }
    @Override public Tag m_6426_() { return this; }
    @Override public String m_7916_() { return value.toString(); }
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return value.toString(); }
}
