// Stand-in for Immortaler's Delight's EnchantalCoolerRecipe: only what CraftFlow calls and its cooler uses.
package com.renyigesai.immortalers_delight.recipe;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public class EnchantalCoolerRecipe implements Recipe<Container> {
    public static final RecipeType<EnchantalCoolerRecipe> TYPE = RecipeType.simple(new ResourceLocation("immortalers_delight", "enchantal_cooler"));
    private final ResourceLocation id;
    private final NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
    private final ItemStack result;
    private final ItemStack container;

    public EnchantalCoolerRecipe(ResourceLocation id, ItemStack result, ItemStack container, Ingredient... ingredients) {
        this.id = id;
        this.result = result;
        this.container = container;
        this.ingredients.addAll(List.of(ingredients));
    }

    public ItemStack getContainer() { return container; }

    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }

    @Override public ResourceLocation m_6423_() { return id; }

    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }

    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
