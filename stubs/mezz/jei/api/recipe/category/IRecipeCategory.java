// Stand-in for JEI's IRecipeCategory: only what CraftFlow calls.
package mezz.jei.api.recipe.category;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.resources.ResourceLocation;

public interface IRecipeCategory<T> {
    RecipeType<T> getRecipeType();
    int getWidth();
    int getHeight();
    ResourceLocation getRegistryName(T recipe);

    default boolean isHandled(T recipe) { return true; }
}
