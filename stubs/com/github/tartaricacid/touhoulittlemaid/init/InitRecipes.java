// Stand-in for Touhou Little Maid's InitRecipes: only what CraftFlow calls.
package com.github.tartaricacid.touhoulittlemaid.init;

import com.github.tartaricacid.touhoulittlemaid.crafting.AltarRecipe;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeType;

public final class InitRecipes {
    public static final RecipeType<AltarRecipe> ALTAR_CRAFTING = RecipeType.simple(new ResourceLocation("touhou_little_maid", "altar_crafting"));

    private InitRecipes() {}
}
