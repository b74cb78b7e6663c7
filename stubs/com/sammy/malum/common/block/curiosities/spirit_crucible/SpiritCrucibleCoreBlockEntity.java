// Stand-in for Malum's SpiritCrucibleCoreBlockEntity: only what CraftFlow calls.
package com.sammy.malum.common.block.curiosities.spirit_crucible;

import com.sammy.malum.common.recipe.SpiritFocusingRecipe;
import com.sammy.malum.core.systems.recipe.SpiritWithCount;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import team.lodestar.lodestone.systems.blockentity.LodestoneBlockEntityInventory;

/** Spirit crucible: init() picks the recipe its tool and spirits fit; ticking focuses it, wearing the tool. */
public class SpiritCrucibleCoreBlockEntity extends BlockEntity {
    public final LodestoneBlockEntityInventory inventory = new LodestoneBlockEntityInventory(this, 1);
    public final LodestoneBlockEntityInventory spiritInventory = new LodestoneBlockEntityInventory(this, 4);
    public SpiritFocusingRecipe recipe;
    public int progress;

    public SpiritCrucibleCoreBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public void init() {
        recipe = null;
        progress = 0;
        ItemStack tool = inventory.getStackInSlot(0);
        if (tool.m_41619_() || m_58904_() == null) return;
        for (SpiritFocusingRecipe candidate : SpiritFocusingRecipe.getRecipes(m_58904_())) {
            if (candidate.input.test(tool) && hasSpirits(candidate, false)) {
                recipe = candidate;
                return;
            }
        }
    }

    @Override
    public void hostTick() {
        Level level = m_58904_();
        if (recipe == null || level == null) return;
        if (!recipe.input.test(inventory.getStackInSlot(0)) || !hasSpirits(recipe, false)) {
            init();
            return;
        }
        if (++progress < recipe.time) return;
        hasSpirits(recipe, true);
        ItemStack tool = inventory.getStackInSlot(0);
        if (tool.m_41763_()) {
            tool.m_41721_(tool.m_41773_() + recipe.durabilityCost);
            if (tool.m_41773_() >= tool.m_41776_()) inventory.setStackInSlot(0, ItemStack.f_41583_);
        }
        BlockPos pos = m_58899_();
        level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 1.25, pos.m_123343_() + 0.5,
                recipe.output.m_41777_()));
        inventory.updateData();
        spiritInventory.updateData();
        init();
    }

    /** Whether every spirit is present in its count; with consume, takes them out. */
    private boolean hasSpirits(SpiritFocusingRecipe candidate, boolean consume) {
        for (SpiritWithCount spirit : candidate.spirits) {
            Ingredient wanted = Ingredient.m_43927_(spirit.getStack());
            int missing = spirit.count;
            for (int i = 0; i < spiritInventory.getSlots() && missing > 0; i++) {
                if (wanted.test(spiritInventory.getStackInSlot(i))) {
                    missing -= consume ? spiritInventory.extractItem(i, missing, false).m_41613_()
                            : Math.min(missing, spiritInventory.getStackInSlot(i).m_41613_());
                }
            }
            if (missing > 0) return false;
        }
        return true;
    }
}
