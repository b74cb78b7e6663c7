// Stand-in for Lodestone's IngredientWithCount: only what CraftFlow calls.
package team.lodestar.lodestone.systems.recipe;

import net.minecraft.world.item.crafting.Ingredient;

public class IngredientWithCount {
    public final Ingredient ingredient;
    public final int count;

    public IngredientWithCount(Ingredient ingredient, int count) {
        this.ingredient = ingredient;
        this.count = count;
    }
}
