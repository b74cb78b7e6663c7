/*
 * Describes how much of one ingredient an action needs, with a flag for reusable requirements and
 * a durability cost. The compact constructor turns a null ingredient into Ingredient.f_43901_ and
 * raises negative counts and costs to 0. The factories build consumable requirements (cost 0) or
 * reusable ones with a count of 1.
 */
package com.calvaria.craftflow.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public record IngredientRequirement(Ingredient ingredient, int count, boolean reusable, int durabilityCost) {
    public IngredientRequirement {
        if (ingredient == null) {
            ingredient = Ingredient.f_43901_;
        }
        if (count < 0) {
            count = 0;
        }
        if (durabilityCost < 0) {
            durabilityCost = 0;
        }
    }

    public IngredientRequirement(Ingredient ingredient, int count, boolean reusable) {
        // Reusable requirements default to a durability cost of 1, consumable ones to 0.
        this(ingredient, count, reusable, reusable ? 1 : 0);
    }

    public static IngredientRequirement of(Ingredient ingredient, int count) {
        return new IngredientRequirement(ingredient, count, false);
    }

    public static IngredientRequirement reusable(Ingredient ingredient) {
        return new IngredientRequirement(ingredient, 1, true);
    }

    public static IngredientRequirement reusable(Ingredient ingredient, int durabilityCost) {
        return new IngredientRequirement(ingredient, 1, true, durabilityCost);
    }

    public static IngredientRequirement of(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            // A null stack, or one for which m_41619_ is true, gives a count-0 requirement, which
            // isEmpty reports as empty.
            return new IngredientRequirement(Ingredient.f_43901_, 0, false);
        }
        return new IngredientRequirement(Ingredient.m_43927_(stack), stack.m_41613_(), false);
    }

    public boolean isEmpty() {
        return count <= 0 || ingredient.m_43947_();
    }

    public ItemStack displayStack() {
        ItemStack[] items = ingredient.m_43908_();
        if (items.length == 0 || items[0].m_41619_()) {
            return ItemStack.f_41583_;
        }
        // Shows the first matching option, resized to the required count; a count of 0 is passed
        // through unchanged.
        return items[0].m_255036_(count);
    }
}
