// Stand-in for Apotheosis' Gem: only what CraftFlow calls.
package dev.shadowsoffire.apotheosis.adventure.socket.gem;

import dev.shadowsoffire.apotheosis.adventure.loot.LootRarity;
import dev.shadowsoffire.apotheosis.adventure.loot.RarityRegistry;

public class Gem {
    private final LootRarity minRarity;
    private final LootRarity maxRarity;

    public Gem(LootRarity minRarity, LootRarity maxRarity) {
        this.minRarity = minRarity;
        this.maxRarity = maxRarity;
    }

    /** The nearest rarity this gem exists at. */
    public LootRarity clamp(LootRarity rarity) {
        int i = RarityRegistry.INSTANCE.ordinal(rarity);
        if (i < RarityRegistry.INSTANCE.ordinal(minRarity)) return minRarity;
        if (i > RarityRegistry.INSTANCE.ordinal(maxRarity)) return maxRarity;
        return rarity;
    }
}
