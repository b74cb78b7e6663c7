// Stand-in for EMI's EmiRecipeManager: only what CraftFlow calls.
package dev.emi.emi.api.recipe;

import net.minecraft.resources.ResourceLocation;

public interface EmiRecipeManager {
    EmiRecipe getRecipe(ResourceLocation id);
}
