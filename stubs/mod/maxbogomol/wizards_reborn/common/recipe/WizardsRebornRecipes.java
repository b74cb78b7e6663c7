// Stand-in helper for Wizards Reborn's machines: shapeless matching of items against a recipe's ingredients.
package mod.maxbogomol.wizards_reborn.common.recipe;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public final class WizardsRebornRecipes {
    private WizardsRebornRecipes() {}

    /** Every non-empty ingredient takes one distinct non-empty stack, and no stack is left over. */
    public static boolean matches(List<Ingredient> ingredients, List<ItemStack> stacks) {
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack s : stacks) if (!s.m_41619_()) left.add(s);
        for (Ingredient ing : ingredients) {
            if (ing.m_43947_()) continue;
            ItemStack hit = null;
            for (ItemStack s : left) if (ing.test(s)) { hit = s; break; }
            if (hit == null) return false;
            left.remove(hit);
        }
        return left.isEmpty();
    }
}
