// Stand-in for the Aether's EnchantingRecipe: a cooking recipe of its own type.
package com.aetherteam.aether.recipe.recipes.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;

public class EnchantingRecipe extends AbstractCookingRecipe {
    public static final RecipeType<EnchantingRecipe> TYPE = RecipeType.simple(new ResourceLocation("aether", "enchanting"));

    public EnchantingRecipe(ResourceLocation id, Ingredient ingredient, ItemStack result, int cookingTime) {
        super(TYPE, id, ingredient, result, cookingTime);
    }
}
