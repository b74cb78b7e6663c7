// Stand-in for Ars Nouveau's ArcanePedestalTile: holds one item.
package com.hollingsworth.arsnouveau.common.block.tile;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.state.BlockState;

public class ArcanePedestalTile extends SingleItemTile {
    public ArcanePedestalTile(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** Every ingredient taken by a distinct stack, and no stack left over. */
    public static boolean matchAll(List<Ingredient> ingredients, List<ItemStack> stacks) {
        List<ItemStack> left = new ArrayList<>(stacks);
        for (Ingredient ingredient : ingredients) {
            ItemStack hit = left.stream().filter(ingredient::test).findFirst().orElse(null);
            if (hit == null) return false;
            left.remove(hit);
        }
        return left.isEmpty();
    }
}
