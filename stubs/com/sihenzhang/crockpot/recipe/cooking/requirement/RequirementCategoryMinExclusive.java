// Stand-in for CrockPot's RequirementCategoryMinExclusive: only what CraftFlow calls.
package com.sihenzhang.crockpot.recipe.cooking.requirement;

import com.sihenzhang.crockpot.base.FoodCategory;
import com.sihenzhang.crockpot.recipe.cooking.CrockPotCookingRecipe;

public record RequirementCategoryMinExclusive(FoodCategory getCategory, float min) implements IRequirement {
    public boolean test(CrockPotCookingRecipe.Wrapper wrapper) {
        return wrapper.foodValues().get(getCategory) > min;
    }
}
