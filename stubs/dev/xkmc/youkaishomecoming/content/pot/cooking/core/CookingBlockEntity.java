// Stand-in for Youkai's Homecoming's cooking pots: items are added one by one, the dish ends up in slot 0.
package dev.xkmc.youkaishomecoming.content.pot.cooking.core;

import dev.xkmc.youkaishomecoming.content.pot.base.BasePotBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class CookingBlockEntity extends BasePotBlockEntity {
    public CookingBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 6);
    }

    public boolean tryAddItem(ItemStack stack, boolean simulate) {
        for (int i = 0; i < items.getSlots(); i++) {
            if (!items.getStackInSlot(i).m_41619_()) continue;
            if (!simulate) items.setStackInSlot(i, stack.m_41777_());
            return true;
        }
        return false;
    }

    @Override
    public void hostTick() {
        cook(PotCookingRecipe.class, 0, items.getSlots() - 1, -1, 0);
    }
}
