// Stand-in for Goety's BrazierRecipe: only what CraftFlow calls.
package com.Polarice3.Goety.common.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

/** Necro brazier recipe: its ingredients burn into the result, paid for with candlestick souls. */
public class BrazierRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;
    private final int soulCost;

    public BrazierRecipe(ResourceLocation id, NonNullList<Ingredient> ingredients, ItemStack result, int soulCost) {
        this.id = id;
        this.ingredients = ingredients;
        this.result = result;
        this.soulCost = soulCost;
    }

    public int getSoulCost() { return soulCost; }

    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public RecipeType<?> m_6671_() { return ModRecipeSerializer.BRAZIER_TYPE.get(); }
}
