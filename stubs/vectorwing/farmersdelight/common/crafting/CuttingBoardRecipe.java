// Stand-in for Farmer's Delight's CuttingBoardRecipe: only what CraftFlow calls.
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

public class CuttingBoardRecipe implements Recipe<Container> {
    public static final RecipeType<CuttingBoardRecipe> TYPE = RecipeType.simple(new ResourceLocation("farmersdelight", "cutting"));
    private final ResourceLocation id;
    private final NonNullList<Ingredient> input = NonNullList.m_122779_();
    private final Ingredient tool;
    private final List<ItemStack> results;

    /**
     * Results here are plain stacks and are all given every time, whereas in Farmer's Delight each
     * result carries a chance that is rolled.
     */
    public CuttingBoardRecipe(ResourceLocation id, Ingredient input, Ingredient tool, ItemStack... results) {
        this.id = id;
        this.input.add(input);
        this.tool = tool;
        this.results = List.of(results);
    }

    public Ingredient getTool() { return tool; }

    public List<ItemStack> getResults() { return results; }

    @Override public NonNullList<Ingredient> m_7527_() { return input; }

    @Override public ResourceLocation m_6423_() { return id; }

    @Override public ItemStack m_8043_(RegistryAccess access) { return results.isEmpty() ? ItemStack.f_41583_ : results.get(0); }

    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
