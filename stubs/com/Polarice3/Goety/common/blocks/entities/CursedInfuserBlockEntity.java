// Stand-in for Goety's CursedInfuserBlockEntity: only what CraftFlow calls.
package com.Polarice3.Goety.common.blocks.entities;

import com.Polarice3.Goety.common.crafting.CursedInfuserRecipes;
import com.Polarice3.Goety.common.crafting.ModRecipeSerializer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Cursed infuser: like a campfire over a spawner, each placed item cooks for its time and drops as the result. */
public class CursedInfuserBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(4, ItemStack.f_41583_);
    private final int[] cookingProgress = new int[4];
    private final int[] cookingTime = new int[4];

    public CursedInfuserBlockEntity(BlockPos pos, BlockState state) {
        // The block entity type handed to the superclass is null in this stub, unlike Goety's
        // cursed infuser, which passes its own registered type.
        super(null, pos, state);
    }

    public NonNullList<ItemStack> getItems() { return items; }

    public boolean placeItem(ItemStack stack, int cookTime) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) {
                cookingTime[i] = cookTime;
                cookingProgress[i] = 0;
                items.set(i, stack.m_41620_(1));
                m_6596_();
                return true;
            }
        }
        return false;
    }

    @Override
    public void hostTick() {
        Level level = m_58904_();
        if (level == null || !level.m_8055_(m_58899_().m_7495_()).m_60713_(Blocks.f_50085_)) return;
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.m_41619_() || ++cookingProgress[i] < cookingTime[i]) continue;
            ItemStack result = stack;
            for (CursedInfuserRecipes recipe : level.m_7465_().m_44013_(ModRecipeSerializer.CURSED_INFUSER_TYPE.get())) {
                if (recipe.m_7527_().get(0).test(stack)) {
                    result = recipe.m_8043_(level.m_9598_()).m_41777_();
                    break;
                }
            }
            items.set(i, ItemStack.f_41583_);
            BlockPos pos = m_58899_();
            level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5, result));
            m_6596_();
        }
    }
}
