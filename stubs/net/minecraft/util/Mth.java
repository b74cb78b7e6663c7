// Stand-in for Minecraft's Mth: only what CraftFlow calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** clamp(value, min, max) */
    public static float m_14036_(float value, float min, float max) { return value < min ? min : Math.min(value, max); }
}
