// Stand-in for Apotheosis's FletchingRecipe: only what CraftFlow calls.
package dev.shadowsoffire.apotheosis.village.fletching;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public class FletchingRecipe implements Recipe<Container> {
    public static final RecipeType<FletchingRecipe> TYPE = RecipeType.simple(new ResourceLocation("apotheosis", "fletching"));
    private final ResourceLocation id;
    private final ItemStack output;
    private final NonNullList<Ingredient> inputs = NonNullList.m_122779_();

    public FletchingRecipe(ResourceLocation id, ItemStack output, Ingredient... inputs) {
        this.id = id;
        this.output = output;
        this.inputs.addAll(java.util.List.of(inputs));
    }

    public ItemStack getOutput() { return output; }

    @Override public NonNullList<Ingredient> m_7527_() { return inputs; }

    @Override public ResourceLocation m_6423_() { return id; }

    @Override public ItemStack m_8043_(RegistryAccess access) { return output; }

    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
