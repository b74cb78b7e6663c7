// Stand-in for Malum's SpiritWithCount: only what CraftFlow calls.
package com.sammy.malum.core.systems.recipe;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A spirit (here: its shard item) and how many of it a recipe needs. */
public class SpiritWithCount {
    public final Item type;
    public final int count;

    public SpiritWithCount(Item type, int count) {
        this.type = type;
        this.count = count;
    }

    public ItemStack getStack() {
        return new ItemStack(type, count);
    }
}
