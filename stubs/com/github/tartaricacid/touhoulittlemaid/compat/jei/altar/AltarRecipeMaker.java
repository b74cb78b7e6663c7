// Stand-in for Touhou Little Maid's JEI AltarRecipeMaker: only what CraftFlow calls. Builds one wrapper per altar
// recipe of the client level; CraftFlow's mixin injects at the tail of the lambda that appends each wrapper.
package com.github.tartaricacid.touhoulittlemaid.compat.jei.altar;

import com.github.tartaricacid.touhoulittlemaid.crafting.AltarRecipe;
import com.github.tartaricacid.touhoulittlemaid.init.InitRecipes;
import com.github.tartaricacid.touhoulittlemaid.item.ItemEntityPlaceholder;
import com.github.tartaricacid.touhoulittlemaid.init.InitItems;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

public final class AltarRecipeMaker {
    private interface Appender {
        void append(List<AltarRecipeWrapper> recipes, ResourceLocation recipePath, NonNullList<Ingredient> inputs, ItemStack output, float level, String description);
    }

    private AltarRecipeMaker() {}

    public static List<AltarRecipeWrapper> getAltarRecipes() {
        List<AltarRecipeWrapper> recipes = new ArrayList<>();
        Level world = Minecraft.m_91087_().f_91073_;
        if (world == null) return recipes;
        List<AltarRecipe> sorted = new ArrayList<>(world.m_7465_().m_44013_(InitRecipes.ALTAR_CRAFTING));
        sorted.sort(Comparator.comparing(r -> r.m_6423_().toString()));
        sorted.removeIf(r -> r.m_7527_().isEmpty());
        Appender appender = (list, recipePath, inputs, output, level, description) -> list.add(new AltarRecipeWrapper(inputs, output, level, description));
        for (AltarRecipe recipe : sorted) add(recipes, recipe, world, appender);
        return recipes;
    }

    private static void add(List<AltarRecipeWrapper> recipes, AltarRecipe recipe, Level world, Appender appender) {
        ItemStack output = recipe.isItemCraft() ? recipe.m_8043_(world.m_9598_()).m_41777_()
            : ItemEntityPlaceholder.setRecipeId(new ItemStack(InitItems.ENTITY_PLACEHOLDER.get()), recipe.m_6423_());
        String description = "jei." + recipe.m_6423_().m_135827_() + ".altar_craft." + recipe.m_6423_().m_135815_() + ".result";
        appender.append(recipes, recipe.m_6423_(), recipe.m_7527_(), output, recipe.getPowerCost(), description);
    }
}
