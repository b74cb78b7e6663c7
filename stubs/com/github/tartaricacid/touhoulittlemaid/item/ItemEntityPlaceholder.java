// Stand-in for Touhou Little Maid's ItemEntityPlaceholder: only what CraftFlow calls.
package com.github.tartaricacid.touhoulittlemaid.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemEntityPlaceholder extends Item {
    public ItemEntityPlaceholder() { super(new Item.Properties()); }

    public static ItemStack setRecipeId(ItemStack stack, ResourceLocation id) {
        stack.m_41784_().m_128359_("RecipeId", id.toString());
        return stack;
    }
}
