// Stand-in for Goety's CursedInfuserRecipes: only what CraftFlow calls.
package com.Polarice3.Goety.common.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

/** Cursed infuser recipe: one item cooks into the result over cookingTime ticks. */
public class CursedInfuserRecipes implements Recipe<Container> {
    private final ResourceLocation id;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;
    private final int cookingTime;
    private final boolean grim;

    public CursedInfuserRecipes(ResourceLocation id, Ingredient ingredient, ItemStack result, int cookingTime, boolean grim) {
        this.id = id;
        this.ingredients = NonNullList.m_122783_(Ingredient.f_43901_, ingredient);
        this.result = result;
        this.cookingTime = cookingTime;
        this.grim = grim;
    }

    public boolean isGrim() { return grim; }
    public int getCookingTime() { return cookingTime; }

    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public RecipeType<?> m_6671_() { return ModRecipeSerializer.CURSED_INFUSER_TYPE.get(); }
}
