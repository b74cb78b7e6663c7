// Stand-in for Refined Storage's ItemStorageTracker: remembers who last changed each item.
package com.refinedmods.refinedstorage.apiimpl.storage;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ItemStorageTracker {
    private final Map<Object, String> changes = new ConcurrentHashMap<>();

    public void changed(Player player, ItemStack stack) { changes.put(stack.m_41720_(), player.m_20148_().toString()); }
}
