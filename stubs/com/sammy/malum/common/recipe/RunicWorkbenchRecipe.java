// Stand-in for Malum's RunicWorkbenchRecipe: only what CraftFlow calls.
package com.sammy.malum.common.recipe;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import team.lodestar.lodestone.systems.recipe.IngredientWithCount;

/** Runic workbench recipe: the supplied primary input plus the held secondary input give the output. */
public class RunicWorkbenchRecipe implements Recipe<Container> {
    /**
     * RecipeType.simple only builds a type object named by this id and does not register it,
     * whereas Malum registers its recipe types in the game's recipe type registry.
     */
    public static final RecipeType<RunicWorkbenchRecipe> TYPE = RecipeType.simple(new ResourceLocation("malum", "runic_workbench"));
    private final ResourceLocation id;
    public final IngredientWithCount primaryInput;
    public final IngredientWithCount secondaryInput;
    public final ItemStack output;

    public RunicWorkbenchRecipe(ResourceLocation id, IngredientWithCount primaryInput, IngredientWithCount secondaryInput,
                                ItemStack output) {
        this.id = id;
        this.primaryInput = primaryInput;
        this.secondaryInput = secondaryInput;
        this.output = output;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return output; }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
