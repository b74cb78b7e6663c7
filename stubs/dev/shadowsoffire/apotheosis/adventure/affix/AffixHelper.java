// Stand-in for Apotheosis' AffixHelper: only what CraftFlow calls. The rarity sits in the stack's affix_data tag.
package dev.shadowsoffire.apotheosis.adventure.affix;

import dev.shadowsoffire.apotheosis.adventure.loot.LootRarity;
import dev.shadowsoffire.apotheosis.adventure.loot.RarityRegistry;
import dev.shadowsoffire.placebo.reload.DynamicHolder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AffixHelper {
    private AffixHelper() {}

    public static DynamicHolder<LootRarity> getRarity(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        String id = tag == null ? "" : tag.m_128469_("affix_data").m_128461_("rarity");
        return RarityRegistry.INSTANCE.holder(new ResourceLocation(id.isEmpty() ? "apotheosis:none" : id));
    }
}
