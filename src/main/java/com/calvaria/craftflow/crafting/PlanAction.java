/*
 * Immutable description of one plan action, either a crafting recipe or a special action, with its
 * id, output, input requirements, optional recipe, grid size and cost. The compact constructor
 * turns a null input list into an empty one and copies a given list. A null output becomes
 * ItemStack.f_41583_; otherwise the result of m_41777_ is stored.
 */
package com.calvaria.craftflow.crafting;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;

public record PlanAction(
        ResourceLocation id,
        PlanAction.Kind kind,
        ItemStack output,
        List<IngredientRequirement> inputs,
        @Nullable CraftingRecipe craftingRecipe,
        int gridWidth,
        int gridHeight,
        int cost) {
    public enum Kind {
        CRAFTING,
        SPECIAL
    }

    public PlanAction {
        inputs = inputs == null ? List.of() : List.copyOf(inputs);
        output = output == null ? ItemStack.f_41583_ : output.m_41777_();
    }

    public static PlanAction crafting(CraftingRecipe recipe, ItemStack output, List<IngredientRequirement> inputs,
            int gridWidth, int gridHeight) {
        // Crafting actions cost 10 and take their id from the recipe, so the recipe must not be
        // null.
        return new PlanAction(recipe.m_6423_(), Kind.CRAFTING, output, inputs, recipe, gridWidth, gridHeight, 10);
    }

    public static PlanAction special(ResourceLocation id, ItemStack output, List<IngredientRequirement> inputs) {
        // Special actions cost 20, have no recipe and use the same 3x1 grid as spirit steps.
        return new PlanAction(id, Kind.SPECIAL, output, inputs, null, 3, 1, 20);
    }

    public boolean isSpecial() {
        return kind == Kind.SPECIAL;
    }
}
