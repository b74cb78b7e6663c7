// Stand-in for CrockPot's RequirementCombinationOr: only what CraftFlow calls.
package com.sihenzhang.crockpot.recipe.cooking.requirement;

import com.sihenzhang.crockpot.recipe.cooking.CrockPotCookingRecipe;

public record RequirementCombinationOr(IRequirement getFirst, IRequirement getSecond) implements IRequirement {
    public boolean test(CrockPotCookingRecipe.Wrapper wrapper) {
        return getFirst.test(wrapper) || getSecond.test(wrapper);
    }
}
