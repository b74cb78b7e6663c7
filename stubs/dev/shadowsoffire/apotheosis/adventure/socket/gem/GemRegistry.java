// Stand-in for Apotheosis' GemRegistry: only what CraftFlow calls (plus host registration).
package dev.shadowsoffire.apotheosis.adventure.socket.gem;

import dev.shadowsoffire.apotheosis.adventure.Adventure;
import dev.shadowsoffire.apotheosis.adventure.loot.LootRarity;
import dev.shadowsoffire.apotheosis.adventure.loot.RarityRegistry;
import dev.shadowsoffire.placebo.reload.DynamicHolder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GemRegistry {
    public static final GemRegistry INSTANCE = new GemRegistry();
    private final Map<ResourceLocation, Gem> gems = new LinkedHashMap<>();

    public void register(ResourceLocation id, Gem gem) {
        gems.put(id, gem);
    }

    public Collection<Gem> getValues() {
        return gems.values();
    }

    @Nullable
    public ResourceLocation getKey(Gem gem) {
        for (Map.Entry<ResourceLocation, Gem> e : gems.entrySet()) if (e.getValue() == gem) return e.getKey();
        return null;
    }

    public DynamicHolder<Gem> holder(ResourceLocation id) {
        return new DynamicHolder<>(id, gems::get);
    }

    /** A gem item whose tag names the gem and, in affix_data, the rarity. */
    public static ItemStack createGemStack(Gem gem, LootRarity rarity) {
        ItemStack stack = new ItemStack(Adventure.Items.GEM.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("gem", String.valueOf(INSTANCE.getKey(gem)));
        CompoundTag affix = new CompoundTag();
        affix.m_128359_("rarity", String.valueOf(RarityRegistry.INSTANCE.getKey(rarity)));
        tag.m_128365_("affix_data", affix);
        return stack;
    }
}
