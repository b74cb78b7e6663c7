// Stand-in for EMI's EmiApi: only what CraftFlow calls. EMI sets the manager after reloading recipes.
package dev.emi.emi.api;

import dev.emi.emi.api.recipe.EmiRecipeManager;

public final class EmiApi {
    private static EmiRecipeManager recipeManager = id -> null;

    private EmiApi() {}

    public static EmiRecipeManager getRecipeManager() { return recipeManager; }

    public static void setRecipeManager(EmiRecipeManager manager) { recipeManager = manager; }
}
