// Stand-in for Tom's Simple Storage's StoredItemStack: an item (count 1 template) with a long quantity.
package com.tom.storagemod.util;

import net.minecraft.world.item.ItemStack;

import java.util.Objects;

public class StoredItemStack {
    private final ItemStack stack;
    private long count;

    public StoredItemStack(ItemStack stack) { this(stack, stack.m_41613_()); }
    public StoredItemStack(ItemStack stack, long count) {
        this.stack = stack.m_255036_(1);
        this.count = count;
    }

    public ItemStack getStack() { return stack; }
    public ItemStack getActualStack() { return stack.m_255036_((int) Math.min(Integer.MAX_VALUE, count)); }
    public long getQuantity() { return count; }
    public void grow(long amount) { count += amount; }

    @Override public boolean equals(Object o) {
        return o instanceof StoredItemStack other && ItemStack.m_150942_(stack, other.stack);
    }
    @Override public int hashCode() { return Objects.hash(stack.m_41720_(), stack.m_41783_()); }
}
