// Stand-in for Refined Storage's Network: an unbounded item storage with a cache view, extract and insert.
package com.refinedmods.refinedstorage.apiimpl.network;

import com.refinedmods.refinedstorage.api.network.INetwork;
import com.refinedmods.refinedstorage.api.storage.cache.IStorageCache;
import com.refinedmods.refinedstorage.api.util.Action;
import com.refinedmods.refinedstorage.api.util.IStackList;
import com.refinedmods.refinedstorage.api.util.StackListEntry;
import com.refinedmods.refinedstorage.apiimpl.storage.ItemStorageTracker;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

public class Network implements INetwork {
    private final List<ItemStack> stored = new ArrayList<>();
    private final ItemStorageTracker tracker = new ItemStorageTracker();

    private final Cache cache = new Cache();

    @Override public IStorageCache<ItemStack> getItemStorageCache() { return cache; }

    /** Public so reflective callers can invoke getList()/getStacks() on it. */
    public class Cache implements IStorageCache<ItemStack>, IStackList<ItemStack> {
        @Override public IStackList<ItemStack> getList() { return this; }
        @Override public java.util.Collection<StackListEntry<ItemStack>> getStacks() {
            List<StackListEntry<ItemStack>> out = new ArrayList<>();
            synchronized (stored) { for (ItemStack s : stored) out.add(new StackListEntry<>(s.m_41777_())); }
            return out;
        }
    }

    public ItemStorageTracker getItemStorageTracker() { return tracker; }

    @Override public ItemStack extractItem(ItemStack stack, int size, Action action) {
        synchronized (stored) {
            int left = size;
            for (ItemStack s : stored) {
                if (left <= 0) break;
                if (!ItemStack.m_150942_(s, stack)) continue;
                int take = Math.min(left, s.m_41613_());
                if (action == Action.PERFORM) s.m_41774_(take);
                left -= take;
            }
            stored.removeIf(ItemStack::m_41619_);
            return size - left <= 0 ? ItemStack.f_41583_ : stack.m_255036_(size - left);
        }
    }

    /**
     * Takes everything and returns empty here; Refined Storage returns the part its storage cannot
     * hold.
     */
    @Override public ItemStack insertItem(ItemStack stack, int size, Action action) {
        if (stack.m_41619_() || size <= 0) return ItemStack.f_41583_;
        if (action == Action.PERFORM) {
            synchronized (stored) {
                for (ItemStack s : stored) {
                    if (ItemStack.m_150942_(s, stack)) { s.m_41769_(size); return ItemStack.f_41583_; }
                }
                stored.add(stack.m_255036_(size));
            }
        }
        return ItemStack.f_41583_;
    }
}
