// Stand-in for Malum's FavorOfTheVoidRecipe (weeping well): only what CraftFlow reads (by reflection).
package com.sammy.malum.common.recipe;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

/** Weeping well transmutation: an item thrown into the void conduit comes back as the output. */
public class FavorOfTheVoidRecipe implements Recipe<Container> {
    public static final RecipeType<FavorOfTheVoidRecipe> TYPE = RecipeType.simple(new ResourceLocation("malum", "favor_of_the_void"));
    private final ResourceLocation id;
    public final Ingredient input;
    public final ItemStack output;

    public FavorOfTheVoidRecipe(ResourceLocation id, Ingredient input, ItemStack output) {
        this.id = id;
        this.input = input;
        this.output = output;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return output; }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
