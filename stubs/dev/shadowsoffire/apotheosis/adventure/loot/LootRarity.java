// Stand-in for Apotheosis' LootRarity: only what CraftFlow calls. Order comes from RarityRegistry.
package dev.shadowsoffire.apotheosis.adventure.loot;

import net.minecraft.world.item.Item;

public class LootRarity {
    private final Item material;

    public LootRarity(Item material) {
        this.material = material;
    }

    public Item getMaterial() {
        return material;
    }

    public LootRarity next() {
        return RarityRegistry.INSTANCE.step(this, 1);
    }

    public LootRarity prev() {
        return RarityRegistry.INSTANCE.step(this, -1);
    }
}
