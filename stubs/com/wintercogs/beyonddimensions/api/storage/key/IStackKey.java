// Stand-in for Beyond Dimensions' IStackKey: only what CraftFlow calls.
package com.wintercogs.beyonddimensions.api.storage.key;

public interface IStackKey {
    /** The key's stack with the given count. */
    net.minecraft.world.item.ItemStack copyStackWithCount(long count);
}
