// Stand-in for Malum's VoidConduitBlockEntity: only what CraftFlow reaches (by class name and reflection).
package com.sammy.malum.common.block.curiosities.weeping_well;

import java.util.ArrayList;
import java.util.List;

import com.sammy.malum.common.recipe.FavorOfTheVoidRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Void conduit: every few ticks it takes one eaten item and spits out its transmutation (or the item itself). */
public class VoidConduitBlockEntity extends BlockEntity {
    private static final int INTERVAL = 20;
    private final List<ItemStack> eatenItems = new ArrayList<>();
    private int progress;

    public VoidConduitBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    @Override
    public void hostTick() {
        Level level = m_58904_();
        if (level == null || eatenItems.isEmpty() || ++progress < INTERVAL) return;
        progress = 0;
        ItemStack eaten = eatenItems.remove(0);
        ItemStack result = eaten;
        for (FavorOfTheVoidRecipe recipe : level.m_7465_().m_44013_(FavorOfTheVoidRecipe.TYPE)) {
            if (recipe.input.test(eaten)) {
                result = recipe.output.m_41777_();
                result.m_41764_(recipe.output.m_41613_() * eaten.m_41613_());
                break;
            }
        }
        BlockPos pos = m_58899_();
        level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, result));
        m_6596_();
    }
}
