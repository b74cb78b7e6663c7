// Stand-in for Minecraft's RecipeType: only what CraftFlow calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    /**
     * These types are put in no registry, while Minecraft registers each vanilla recipe type.
     */
    RecipeType<CraftingRecipe> f_44107_ = simple(new ResourceLocation("crafting"));
    RecipeType<Recipe<?>> f_44108_ = simple(new ResourceLocation("smelting"));
    RecipeType<Recipe<?>> f_44109_ = simple(new ResourceLocation("blasting"));
    RecipeType<Recipe<?>> f_44110_ = simple(new ResourceLocation("smoking"));
    RecipeType<Recipe<?>> f_44111_ = simple(new ResourceLocation("campfire_cooking"));
    RecipeType<Recipe<?>> f_44112_ = simple(new ResourceLocation("stonecutting"));

    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        return new RecipeType<>() {
            @Override public String toString() { return id.toString(); }
        };
    }
}
