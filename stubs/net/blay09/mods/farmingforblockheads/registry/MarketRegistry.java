// Stand-in for Farming for Blockheads' MarketRegistry: the loaded market entries by id.
package net.blay09.mods.farmingforblockheads.registry;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.blay09.mods.farmingforblockheads.api.IMarketEntry;
import net.minecraft.world.item.ItemStack;

public final class MarketRegistry {
    private static final Map<UUID, IMarketEntry> ENTRIES = new LinkedHashMap<>();

    private MarketRegistry() {}

    /** (host) loads an entry selling output for cost, as the market's data would; ids are random per load. */
    public static IMarketEntry addEntry(ItemStack output, ItemStack cost) {
        UUID id = UUID.randomUUID();
        IMarketEntry entry = new IMarketEntry() {
            @Override public UUID getEntryId() { return id; }
            @Override public ItemStack getCostItem() { return cost; }
            @Override public ItemStack getOutputItem() { return output; }
        };
        ENTRIES.put(id, entry);
        return entry;
    }

    public static Collection<IMarketEntry> getEntries() { return ENTRIES.values(); }

    @Nullable
    public static IMarketEntry getEntryById(UUID id) { return ENTRIES.get(id); }
}
