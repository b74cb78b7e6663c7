// Stand-in for Apotheosis' RarityRegistry: only what CraftFlow calls (plus host registration, in rarity order).
package dev.shadowsoffire.apotheosis.adventure.loot;

import dev.shadowsoffire.placebo.reload.DynamicHolder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

public final class RarityRegistry {
    public static final RarityRegistry INSTANCE = new RarityRegistry();
    private final Map<ResourceLocation, LootRarity> byId = new LinkedHashMap<>();
    private final List<LootRarity> ordered = new ArrayList<>();

    public void register(ResourceLocation id, LootRarity rarity) {
        byId.put(id, rarity);
        ordered.add(rarity);
    }

    @Nullable
    public ResourceLocation getKey(LootRarity rarity) {
        for (Map.Entry<ResourceLocation, LootRarity> e : byId.entrySet()) if (e.getValue() == rarity) return e.getKey();
        return null;
    }

    public DynamicHolder<LootRarity> holder(ResourceLocation id) {
        return new DynamicHolder<>(id, byId::get);
    }

    public int ordinal(LootRarity rarity) {
        return ordered.indexOf(rarity);
    }

    LootRarity step(LootRarity rarity, int by) {
        int i = Math.max(0, Math.min(ordered.size() - 1, ordinal(rarity) + by));
        return ordered.get(i);
    }

    public static DynamicHolder<LootRarity> getMinRarity() {
        return INSTANCE.holder(INSTANCE.getKey(INSTANCE.ordered.get(0)));
    }

    public static DynamicHolder<LootRarity> getMaxRarity() {
        return INSTANCE.holder(INSTANCE.getKey(INSTANCE.ordered.get(INSTANCE.ordered.size() - 1)));
    }
}
