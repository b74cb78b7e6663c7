// Stand-in for Malum's RunicWorkbenchBlockEntity: only what CraftFlow calls.
package com.sammy.malum.common.block.curiosities.runic_workbench;

import com.sammy.malum.common.recipe.RunicWorkbenchRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import team.lodestar.lodestone.systems.blockentity.LodestoneBlockEntityInventory;

/** Runic workbench: using it with the secondary input in hand on the supplied primary drops the output. */
public class RunicWorkbenchBlockEntity extends BlockEntity {
    private final LodestoneBlockEntityInventory suppliedInventory = new LodestoneBlockEntityInventory(this, 1);

    public RunicWorkbenchBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public LodestoneBlockEntityInventory getSuppliedInventory() {
        return suppliedInventory;
    }

    public InteractionResult onUse(Player player, InteractionHand hand) {
        Level level = m_58904_();
        ItemStack held = player.m_21120_(hand);
        ItemStack supplied = suppliedInventory.getStackInSlot(0);
        if (level == null || held.m_41619_() || supplied.m_41619_()) return InteractionResult.PASS;
        for (RunicWorkbenchRecipe recipe : level.m_7465_().m_44013_(RunicWorkbenchRecipe.TYPE)) {
            if (!recipe.primaryInput.ingredient.test(supplied) || supplied.m_41613_() < recipe.primaryInput.count
                    || !recipe.secondaryInput.ingredient.test(held) || held.m_41613_() < recipe.secondaryInput.count) {
                continue;
            }
            suppliedInventory.extractItem(0, recipe.primaryInput.count, false);
            held.m_41774_(recipe.secondaryInput.count);
            BlockPos pos = m_58899_();
            level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 1.25, pos.m_123343_() + 0.5,
                    recipe.output.m_41777_()));
            suppliedInventory.updateData();
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
}
