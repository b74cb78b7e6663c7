// Stand-in for Malum's SpiritInfusionRecipe: only what CraftFlow calls.
package com.sammy.malum.common.recipe;

import java.util.List;

import com.sammy.malum.core.systems.recipe.SpiritWithCount;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import team.lodestar.lodestone.systems.recipe.IngredientWithCount;

/** Spirit altar recipe: input, spirits and pedestal extras give the output. */
public class SpiritInfusionRecipe implements Recipe<Container> {
    /**
     * RecipeType.simple only builds a type object named by this id and does not register it,
     * whereas Malum registers its recipe types in the game's recipe type registry.
     */
    public static final RecipeType<SpiritInfusionRecipe> TYPE = RecipeType.simple(new ResourceLocation("malum", "spirit_infusion"));
    private final ResourceLocation id;
    public final IngredientWithCount input;
    public final ItemStack output;
    public final List<SpiritWithCount> spirits;
    public final List<IngredientWithCount> extraItems;
    public final boolean useNbtFromInput;

    public SpiritInfusionRecipe(ResourceLocation id, IngredientWithCount input, ItemStack output,
                                List<SpiritWithCount> spirits, List<IngredientWithCount> extraItems, boolean useNbtFromInput) {
        this.id = id;
        this.input = input;
        this.output = output;
        this.spirits = spirits;
        this.extraItems = extraItems;
        this.useNbtFromInput = useNbtFromInput;
    }

    public static List<SpiritInfusionRecipe> getRecipes(Level level) {
        return level.m_7465_().m_44013_(TYPE);
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return output; }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
