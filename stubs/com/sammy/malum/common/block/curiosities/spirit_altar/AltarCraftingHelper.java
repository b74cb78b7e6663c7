// Stand-in for Malum's AltarCraftingHelper: only what CraftFlow calls.
package com.sammy.malum.common.block.curiosities.spirit_altar;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.sammy.malum.common.recipe.SpiritInfusionRecipe;
import com.sammy.malum.core.systems.recipe.SpiritWithCount;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.items.IItemHandlerModifiable;
import team.lodestar.lodestone.systems.recipe.IngredientWithCount;

/** Checks an altar's contents against an infusion recipe. */
public final class AltarCraftingHelper {
    public record Ranking(SpiritInfusionRecipe recipe, int score) { }

    private AltarCraftingHelper() { }

    /** Null unless the input, the spirits and the extras (from the pedestals plus those already consumed) all suffice. */
    @Nullable
    public static Ranking rankRecipe(SpiritInfusionRecipe recipe, ItemStack stack, IItemHandlerModifiable spirits,
                                     IItemHandlerModifiable pedestalItems, IItemHandlerModifiable consumed) {
        if (!recipe.input.ingredient.test(stack) || stack.m_41613_() < recipe.input.count) return null;
        List<ItemStack> spiritPool = copies(spirits);
        for (SpiritWithCount spirit : recipe.spirits) {
            if (!take(spiritPool, Ingredient.m_43927_(spirit.getStack()), spirit.count)) return null;
        }
        List<ItemStack> extraPool = copies(pedestalItems);
        extraPool.addAll(copies(consumed));
        for (IngredientWithCount extra : recipe.extraItems) {
            if (!take(extraPool, extra.ingredient, extra.count)) return null;
        }
        return new Ranking(recipe, recipe.spirits.size() + recipe.extraItems.size());
    }

    private static List<ItemStack> copies(IItemHandlerModifiable handler) {
        List<ItemStack> list = new ArrayList<>();
        for (int i = 0; i < handler.getSlots(); i++) list.add(handler.getStackInSlot(i).m_41777_());
        return list;
    }

    private static boolean take(List<ItemStack> pool, Ingredient ingredient, int count) {
        for (ItemStack stack : pool) {
            if (count <= 0) break;
            if (stack.m_41619_() || !ingredient.test(stack)) continue;
            int used = Math.min(count, stack.m_41613_());
            stack.m_41774_(used);
            count -= used;
        }
        return count <= 0;
    }
}
