// Stand-in for Refined Storage's INetwork: only what CraftFlow calls.
package com.refinedmods.refinedstorage.api.network;

import com.refinedmods.refinedstorage.api.storage.cache.IStorageCache;
import com.refinedmods.refinedstorage.api.util.Action;
import net.minecraft.world.item.ItemStack;

public interface INetwork {
    IStorageCache<ItemStack> getItemStorageCache();
    ItemStack extractItem(ItemStack stack, int size, Action action);
    ItemStack insertItem(ItemStack stack, int size, Action action);
}
