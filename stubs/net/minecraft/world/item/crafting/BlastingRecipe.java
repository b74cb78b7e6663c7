// Stand-in for Minecraft's BlastingRecipe: only what CraftFlow calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class BlastingRecipe extends AbstractCookingRecipe {
    /**
     * Unlike Minecraft's constructor, this one takes no group, category or experience.
     */
    public BlastingRecipe(ResourceLocation id, Ingredient ingredient, ItemStack result, int cookingTime) {
        super(RecipeType.f_44109_, id, ingredient, result, cookingTime);
    }
}
