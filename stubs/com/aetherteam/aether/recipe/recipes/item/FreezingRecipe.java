// Stand-in for the Aether's FreezingRecipe: a cooking recipe of its own type.
package com.aetherteam.aether.recipe.recipes.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;

public class FreezingRecipe extends AbstractCookingRecipe {
    public static final RecipeType<FreezingRecipe> TYPE = RecipeType.simple(new ResourceLocation("aether", "freezing"));

    public FreezingRecipe(ResourceLocation id, Ingredient ingredient, ItemStack result, int cookingTime) {
        super(TYPE, id, ingredient, result, cookingTime);
    }
}
