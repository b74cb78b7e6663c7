// Stand-in for CrockPot's RequirementMustContainIngredientLessThan: only what CraftFlow calls.
package com.sihenzhang.crockpot.recipe.cooking.requirement;

import com.sihenzhang.crockpot.recipe.cooking.CrockPotCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;

public record RequirementMustContainIngredientLessThan(Ingredient getIngredient, int quantity) implements IRequirement {
    public boolean test(CrockPotCookingRecipe.Wrapper wrapper) {
        long n = wrapper.items().stream().filter(getIngredient::test).count();
        return n > 0 && n <= quantity;
    }
}
