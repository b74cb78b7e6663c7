// Stand-in for Minecraft's RandomSource: only what CraftFlow calls.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random = new Random();
    public long m_188505_() { return random.nextLong(); }
    public int m_188503_(int bound) { return random.nextInt(bound); }
}
