// Stand-in for Goety's ModRecipeSerializer: only what CraftFlow calls (its registry objects are plain suppliers here).
package com.Polarice3.Goety.common.crafting;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public final class ModRecipeSerializer {
    public static final Supplier<RecipeType<RitualRecipe>> RITUAL_TYPE = type("ritual");
    public static final Supplier<RecipeType<BrazierRecipe>> BRAZIER_TYPE = type("brazier");
    public static final Supplier<RecipeType<CursedInfuserRecipes>> CURSED_INFUSER_TYPE = type("cursed_infuser");

    private ModRecipeSerializer() { }

    private static <T extends Recipe<?>> Supplier<RecipeType<T>> type(String name) {
        // Never registered here; Goety registers its recipe types.
        RecipeType<T> type = RecipeType.simple(new ResourceLocation("goety", name));
        return () -> type;
    }
}
