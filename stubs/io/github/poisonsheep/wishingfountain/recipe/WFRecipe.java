// Stand-in for Wishing Fountain's WFRecipe: only what CraftFlow calls (found by class name).
package io.github.poisonsheep.wishingfountain.recipe;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public class WFRecipe implements Recipe<Container> {
    public static final RecipeType<WFRecipe> TYPE = RecipeType.simple(new ResourceLocation("wishing_fountain", "wishing"));
    private final ResourceLocation id;
    private final ItemStack result;
    private final NonNullList<Ingredient> inputs = NonNullList.m_122779_();

    public WFRecipe(ResourceLocation id, ItemStack result, Ingredient... inputs) {
        this.id = id;
        this.result = result;
        for (Ingredient input : inputs) this.inputs.add(input);
    }

    @Override public NonNullList<Ingredient> m_7527_() { return inputs; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
