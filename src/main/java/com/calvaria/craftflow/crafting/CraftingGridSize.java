/*
 * Gives a width and height pair for a crafting recipe: a shaped recipe reports its own two values,
 * while any other recipe gets a grid estimated from how many non-empty ingredients it has.
 */
package com.calvaria.craftflow.crafting;

import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.ShapedRecipe;

public final class CraftingGridSize {
        private CraftingGridSize() {}

        public static int[] of(CraftingRecipe recipe) {
                if(recipe instanceof ShapedRecipe shaped) {
                        return new int[]{shaped.m_44220_(), shaped.m_44221_()};
                }
                // 无序配方：按非空原料数估算网格，宽度最多 3
                int count = (int)recipe.m_7527_().stream().filter(ingredient -> !ingredient.m_43947_()).count();
                int gridWidth = Math.max(1, Math.min(count, 3));
                // Ceiling division, so 5 ingredients give width 3 and height (5+2)/3 = 2, while 0
                // ingredients are clamped to a 1x1 grid.
                int gridHeight = Math.max(1, (count + gridWidth - 1) / gridWidth);
                return new int[]{gridWidth, gridHeight};
        }
}
