// Stand-in for Malum's SpiritAltarBlockEntity: only what CraftFlow calls.
package com.sammy.malum.common.block.curiosities.spirit_altar;

import com.sammy.malum.common.recipe.SpiritInfusionRecipe;
import com.sammy.malum.core.systems.recipe.SpiritWithCount;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemStackHandler;
import team.lodestar.lodestone.systems.blockentity.LodestoneBlockEntityInventory;
import team.lodestar.lodestone.systems.recipe.IngredientWithCount;

/** Spirit altar: craft() uses up input, spirits and consumed extras and drops the output above itself. */
public class SpiritAltarBlockEntity extends BlockEntity {
    public boolean isCrafting;
    public SpiritInfusionRecipe recipe;
    public final LodestoneBlockEntityInventory inventory = new LodestoneBlockEntityInventory(this, 1);
    public final LodestoneBlockEntityInventory extrasInventory = new LodestoneBlockEntityInventory(this, 8);
    public final LodestoneBlockEntityInventory spiritInventory = new LodestoneBlockEntityInventory(this, 9);

    public SpiritAltarBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    private void recalculateRecipes() {
        recipe = null;
        ItemStack stack = inventory.getStackInSlot(0);
        if (stack.m_41619_() || m_58904_() == null) return;
        for (SpiritInfusionRecipe candidate : SpiritInfusionRecipe.getRecipes(m_58904_())) {
            // This stub passes an empty handler for pedestal items, so only extras already in
            // extrasInventory count; Malum's altar also draws on items held by nearby pedestals.
            if (AltarCraftingHelper.rankRecipe(candidate, stack, spiritInventory, new ItemStackHandler(0), extrasInventory) != null) {
                recipe = candidate;
                return;
            }
        }
    }

    public void craft() {
        Level level = m_58904_();
        ItemStack stack = inventory.getStackInSlot(0);
        if (recipe == null || level == null
                || AltarCraftingHelper.rankRecipe(recipe, stack, spiritInventory, new ItemStackHandler(0), extrasInventory) == null) {
            return;
        }
        isCrafting = true;
        ItemStack output = recipe.output.m_41777_();
        if (recipe.useNbtFromInput && stack.m_41782_()) output.m_41751_(stack.m_41783_().m_6426_());
        take(inventory, recipe.input.ingredient, recipe.input.count);
        for (SpiritWithCount spirit : recipe.spirits) take(spiritInventory, Ingredient.m_43927_(spirit.getStack()), spirit.count);
        for (IngredientWithCount extra : recipe.extraItems) take(extrasInventory, extra.ingredient, extra.count);
        BlockPos pos = m_58899_();
        level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 1.25, pos.m_123343_() + 0.5, output));
        isCrafting = false;
        inventory.updateData();
        spiritInventory.updateData();
        extrasInventory.updateData();
        recalculateRecipes();
    }

    private static void take(LodestoneBlockEntityInventory handler, Ingredient ingredient, int count) {
        for (int i = 0; i < handler.getSlots() && count > 0; i++) {
            if (ingredient.test(handler.getStackInSlot(i))) count -= handler.extractItem(i, count, false).m_41613_();
        }
    }
}
