// Stand-in for Forbidden Arcanus's CreateItemResult: a ritual result that leaves an item in the forge's main slot.
package com.stal111.forbidden_arcanus.common.block.entity.forge.ritual.result;

import net.minecraft.world.item.ItemStack;

public class CreateItemResult {
    private final ItemStack result;

    public CreateItemResult(ItemStack result) { this.result = result; }

    public ItemStack getResult() { return result; }
}
