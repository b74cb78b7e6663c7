// Stand-in for Terra Curio's WorkshopRecipe: only what CraftFlow calls (by name).
package org.confluence.terra_curio.recipe;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public class WorkshopRecipe implements Recipe<Container> {
    public static final RecipeType<WorkshopRecipe> TYPE = RecipeType.simple(new ResourceLocation("terra_curio", "workshop"));
    private final ResourceLocation id;
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients = NonNullList.m_122779_();

    public WorkshopRecipe(ResourceLocation id, ItemStack result, Ingredient... ingredients) {
        this.id = id;
        this.result = result;
        this.ingredients.addAll(List.of(ingredients));
    }

    @Override public ResourceLocation m_6423_() { return id; }

    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }

    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }

    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
