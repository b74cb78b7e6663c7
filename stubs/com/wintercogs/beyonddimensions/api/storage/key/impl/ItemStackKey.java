// Stand-in for Beyond Dimensions' ItemStackKey: an item + tag key.
package com.wintercogs.beyonddimensions.api.storage.key.impl;

import com.wintercogs.beyonddimensions.api.storage.key.IStackKey;
import net.minecraft.world.item.ItemStack;

import java.util.Objects;

public class ItemStackKey implements IStackKey {
    private final ItemStack stack;

    public ItemStackKey(ItemStack stack) { this.stack = stack.m_255036_(1); }

    @Override public ItemStack copyStackWithCount(long count) { return stack.m_255036_((int) Math.min(Integer.MAX_VALUE, count)); }

    @Override public boolean equals(Object o) { return o instanceof ItemStackKey k && ItemStack.m_150942_(stack, k.stack); }
    @Override public int hashCode() { return Objects.hash(stack.m_41720_(), stack.m_41783_()); }
}
