// Stand-in for Farmer's Delight's CookingPotRecipe: only what CraftFlow calls (by name) and its pot uses.
package vectorwing.farmersdelight.common.crafting;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public class CookingPotRecipe implements Recipe<Container> {
    public static final RecipeType<CookingPotRecipe> TYPE = RecipeType.simple(new ResourceLocation("farmersdelight", "cooking"));
    private final ResourceLocation id;
    private final NonNullList<Ingredient> inputItems = NonNullList.m_122779_();
    private final ItemStack output;
    private final ItemStack container;
    private final int cookTime;

    /**
     * Farmer's Delight's recipe also carries a group, a recipe-book tab and experience, which this
     * stub leaves out.
     */
    public CookingPotRecipe(ResourceLocation id, ItemStack output, ItemStack container, int cookTime, Ingredient... inputs) {
        this.id = id;
        this.output = output;
        this.container = container;
        this.cookTime = cookTime;
        inputItems.addAll(List.of(inputs));
    }

    public ItemStack getOutputContainer() { return container; }

    public int getCookTime() { return cookTime; }

    @Override public NonNullList<Ingredient> m_7527_() { return inputItems; }

    @Override public ResourceLocation m_6423_() { return id; }

    @Override public ItemStack m_8043_(RegistryAccess access) { return output; }

    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
