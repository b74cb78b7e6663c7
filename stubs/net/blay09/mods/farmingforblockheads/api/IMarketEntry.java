// Stand-in for Farming for Blockheads' IMarketEntry: only what CraftFlow calls.
package net.blay09.mods.farmingforblockheads.api;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public interface IMarketEntry {
    UUID getEntryId();

    ItemStack getCostItem();

    ItemStack getOutputItem();
}
