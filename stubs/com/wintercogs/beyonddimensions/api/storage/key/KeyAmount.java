// Stand-in for Beyond Dimensions' KeyAmount: a key and an amount.
package com.wintercogs.beyonddimensions.api.storage.key;

import net.minecraft.world.item.ItemStack;

public record KeyAmount(IStackKey key, long amount) {
    public ItemStack toStack() { return amount <= 0 ? ItemStack.f_41583_ : key.copyStackWithCount(amount); }
}
