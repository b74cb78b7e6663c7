// Stand-in for Minecraft's NBT Tag: only what CraftFlow calls.
package net.minecraft.nbt;

public interface Tag {
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT = 3;
    int TAG_ANY_NUMERIC = 99;

    byte m_7060_();
    Tag m_6426_();
    default String m_7916_() { return toString(); }
}
