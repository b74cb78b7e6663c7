// Stand-in for CrockPot's RequirementMustContainIngredient: only what CraftFlow calls.
package com.sihenzhang.crockpot.recipe.cooking.requirement;

import com.sihenzhang.crockpot.recipe.cooking.CrockPotCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;

public record RequirementMustContainIngredient(Ingredient getIngredient, int quantity) implements IRequirement {
    public boolean test(CrockPotCookingRecipe.Wrapper wrapper) {
        return wrapper.items().stream().filter(getIngredient::test).count() >= quantity;
    }
}
