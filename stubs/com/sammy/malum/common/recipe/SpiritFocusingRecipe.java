// Stand-in for Malum's SpiritFocusingRecipe: only what CraftFlow calls.
package com.sammy.malum.common.recipe;

import java.util.List;

import com.sammy.malum.core.systems.recipe.SpiritWithCount;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/** Spirit crucible recipe: a tool (worn by durabilityCost) and spirits give the output after time ticks. */
public class SpiritFocusingRecipe implements Recipe<Container> {
    /**
     * RecipeType.simple only builds a type object named by this id and does not register it,
     * whereas Malum registers its recipe types in the game's recipe type registry.
     */
    public static final RecipeType<SpiritFocusingRecipe> TYPE = RecipeType.simple(new ResourceLocation("malum", "spirit_focusing"));
    private final ResourceLocation id;
    public final int time;
    public final int durabilityCost;
    public final Ingredient input;
    public final ItemStack output;
    public final List<SpiritWithCount> spirits;

    public SpiritFocusingRecipe(ResourceLocation id, int time, int durabilityCost, Ingredient input, ItemStack output,
                                List<SpiritWithCount> spirits) {
        this.id = id;
        this.time = time;
        this.durabilityCost = durabilityCost;
        this.input = input;
        this.output = output;
        this.spirits = spirits;
    }

    public static List<SpiritFocusingRecipe> getRecipes(Level level) {
        return level.m_7465_().m_44013_(TYPE);
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return output; }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
