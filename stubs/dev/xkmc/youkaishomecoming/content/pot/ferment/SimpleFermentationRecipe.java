// Stand-in for Youkai's Homecoming's SimpleFermentationRecipe: only the fields CraftFlow reads.
package dev.xkmc.youkaishomecoming.content.pot.ferment;

import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.fluids.FluidStack;

public class SimpleFermentationRecipe implements Recipe<Container> {
    public static final RecipeType<SimpleFermentationRecipe> TYPE = RecipeType.simple(new ResourceLocation("youkaishomecoming", "fermentation"));
    private final ResourceLocation id;
    public final List<Ingredient> ingredients;
    public final List<ItemStack> results;
    public final FluidStack inputFluid, outputFluid;
    public final int time;

    public SimpleFermentationRecipe(ResourceLocation id, List<Ingredient> ingredients, FluidStack inputFluid,
                                    List<ItemStack> results, FluidStack outputFluid, int time) {
        this.id = id;
        this.ingredients = ingredients;
        this.inputFluid = inputFluid;
        this.results = results;
        this.outputFluid = outputFluid;
        this.time = time;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return results.isEmpty() ? ItemStack.f_41583_ : results.get(0).m_41777_(); }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
