// Stand-in for CrockPot's IRequirement: a test on the pot's contents.
package com.sihenzhang.crockpot.recipe.cooking.requirement;

import com.sihenzhang.crockpot.recipe.cooking.CrockPotCookingRecipe;

public interface IRequirement {
    boolean test(CrockPotCookingRecipe.Wrapper wrapper);
}
