// Stand-in for Apotheosis' GemCuttingMenu: only what CraftFlow calls. An upgrade takes two equal gems, dust
// and 9 of the previous rarity's material, 3 of this rarity's or 1 of the next one's.
package dev.shadowsoffire.apotheosis.adventure.socket.gem.cutting;

import dev.shadowsoffire.apotheosis.adventure.Adventure;
import dev.shadowsoffire.apotheosis.adventure.loot.LootRarity;
import dev.shadowsoffire.apotheosis.adventure.loot.RarityRegistry;
import dev.shadowsoffire.apotheosis.adventure.socket.gem.GemInstance;
import dev.shadowsoffire.apotheosis.adventure.socket.gem.GemRegistry;
import net.minecraft.world.item.ItemStack;

public final class GemCuttingMenu {
    private GemCuttingMenu() {}

    public static int getDustCost(LootRarity rarity) {
        return 1 + RarityRegistry.INSTANCE.ordinal(rarity);
    }

    public static final class RarityUpgrade {
        public boolean matches(ItemStack gem, ItemStack dust, ItemStack gem2, ItemStack material) {
            GemInstance a = GemInstance.unsocketed(gem), b = GemInstance.unsocketed(gem2);
            if (!a.isValidUnsocketed() || !b.isValidUnsocketed()) return false;
            if (!a.gem().getId().equals(b.gem().getId()) || a.rarity().get() != b.rarity().get()) return false;
            LootRarity rarity = a.rarity().get();
            if (a.gem().get().clamp(rarity.next()) == rarity) return false; // already at the gem's max rarity
            return dust.m_150930_(Adventure.Items.GEM_DUST.get()) && dust.m_41613_() >= getDustCost(rarity)
                    && materialCost(rarity, material) > 0;
        }

        public ItemStack getResult(ItemStack gem, ItemStack dust, ItemStack gem2, ItemStack material) {
            GemInstance a = GemInstance.unsocketed(gem);
            return GemRegistry.createGemStack(a.gem().get(), a.rarity().get().next());
        }

        public void decrementInputs(ItemStack gem, ItemStack dust, ItemStack gem2, ItemStack material) {
            LootRarity rarity = GemInstance.unsocketed(gem).rarity().get();
            material.m_41774_(materialCost(rarity, material));
            dust.m_41774_(getDustCost(rarity));
            gem.m_41774_(1);
            gem2.m_41774_(1);
        }

        private static int materialCost(LootRarity rarity, ItemStack material) {
            int need = 0;
            if (rarity.prev() != rarity && material.m_150930_(rarity.prev().getMaterial())) need = 9;
            else if (material.m_150930_(rarity.getMaterial())) need = 3;
            else if (material.m_150930_(rarity.next().getMaterial())) need = 1;
            return material.m_41613_() >= need ? need : 0;
        }
    }
}
