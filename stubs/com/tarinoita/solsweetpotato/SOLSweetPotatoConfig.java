// Stand-in for SOL Sweet Potato's config: only what CraftFlow calls (host setter for tests).
package com.tarinoita.solsweetpotato;

import net.minecraft.world.item.Item;

public final class SOLSweetPotatoConfig {
    private static int size = 32, minFoodsToActivate = 5;

    private SOLSweetPotatoConfig() {}

    public static void hostSet(int queueSize, int minFoods) { size = queueSize; minFoodsToActivate = minFoods; }

    /** Only edible items count toward diversity. */
    public static boolean shouldCount(Item item) { return item.m_41472_(); }

    /** How many of the most recent foods make up the diversity window. */
    public static int size() { return size; }

    public static int minFoodsToActivate() { return minFoodsToActivate; }
}
