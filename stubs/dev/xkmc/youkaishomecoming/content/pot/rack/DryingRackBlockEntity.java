// Stand-in for Youkai's Homecoming's drying rack: each placed food dries for its time, then turns into the result.
package dev.xkmc.youkaishomecoming.content.pot.rack;

import dev.xkmc.youkaishomecoming.content.pot.base.BasePotBlockEntity;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class DryingRackBlockEntity extends BasePotBlockEntity {
    private final int[] timeLeft = new int[4];

    public DryingRackBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 4);
    }

    public boolean placeFood(ItemStack stack, int time) {
        for (int i = 0; i < 4; i++) {
            if (!items.getStackInSlot(i).m_41619_()) continue;
            items.setStackInSlot(i, stack.m_255036_(1));
            timeLeft[i] = time;
            return true;
        }
        return false;
    }

    @Override
    public void hostTick() {
        for (int i = 0; i < 4; i++) {
            int slot = i;
            ItemStack food = items.getStackInSlot(slot);
            if (food.m_41619_() || timeLeft[slot] <= 0 || --timeLeft[slot] > 0) continue;
            m_58904_().m_7465_().m_44051_().stream().filter(DryingRackRecipe.class::isInstance).map(DryingRackRecipe.class::cast)
                    .filter(r -> r.matchesItems(List.of(food))).findFirst()
                    .ifPresent(r -> items.setStackInSlot(slot, r.m_8043_(null)));
            m_6596_();
        }
    }
}
