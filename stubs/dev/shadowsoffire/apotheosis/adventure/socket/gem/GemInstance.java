// Stand-in for Apotheosis' GemInstance: only what CraftFlow calls.
package dev.shadowsoffire.apotheosis.adventure.socket.gem;

import dev.shadowsoffire.apotheosis.adventure.Adventure;
import dev.shadowsoffire.apotheosis.adventure.affix.AffixHelper;
import dev.shadowsoffire.apotheosis.adventure.loot.LootRarity;
import dev.shadowsoffire.placebo.reload.DynamicHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record GemInstance(ItemStack stack, DynamicHolder<Gem> gem, DynamicHolder<LootRarity> rarity) {
    public static GemInstance unsocketed(ItemStack stack) {
        String id = stack.m_41782_() ? stack.m_41783_().m_128461_("gem") : "";
        return new GemInstance(stack, GemRegistry.INSTANCE.holder(new ResourceLocation(id.isEmpty() ? "apotheosis:none" : id)),
                AffixHelper.getRarity(stack));
    }

    public boolean isValidUnsocketed() {
        return stack.m_150930_(Adventure.Items.GEM.get()) && gem.isBound() && rarity.isBound()
                && gem.get().clamp(rarity.get()) == rarity.get();
    }
}
