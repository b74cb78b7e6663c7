// Stand-in for Diet's IDietTracker: only what CraftFlow calls.
package com.illusivesoulworks.diet.api.type;

import java.util.Map;

import net.minecraft.world.item.ItemStack;

public interface IDietTracker {
    void consume(ItemStack stack);
    void sync();
    Map<String, Float> getValues();
}
