// Stand-in for Immortaler's Delight's EnchantalCoolerBlockEntity: cools slots 0-3 (plus the container) into slot 4 on ticks.
package com.renyigesai.immortalers_delight.block.enchantal_cooler;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.renyigesai.immortalers_delight.recipe.EnchantalCoolerRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

public class EnchantalCoolerBlockEntity extends BlockEntity {
    private static final int COOL_TICKS = 100;
    private final ItemStackHandler inventory = new ItemStackHandler(5);
    private final ItemStackHandler containerSlot = new ItemStackHandler(1);
    private int progress;

    public EnchantalCoolerBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    public ItemStackHandler getContainerSlot() { return containerSlot; }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> inventory).cast() : LazyOptional.empty();
    }

    @Override public void hostTick() {
        Level level = m_58904_();
        EnchantalCoolerRecipe recipe = level == null || level.m_5776_() ? null : recipe(level);
        ItemStack result = recipe == null ? ItemStack.f_41583_ : recipe.m_8043_(level.m_9598_());
        ItemStack out = inventory.getStackInSlot(4);
        if (result.m_41619_() || !out.m_41619_() && (!ItemStack.m_150942_(out, result) || out.m_41613_() + result.m_41613_() > out.m_41741_())) {
            progress = 0;
            return;
        }
        if (++progress < COOL_TICKS) return;
        progress = 0;
        for (int slot = 0; slot < 4; slot++) inventory.extractItem(slot, 1, false);
        if (!recipe.getContainer().m_41619_()) containerSlot.extractItem(0, 1, false);
        inventory.insertItem(4, result.m_41777_(), false);
        m_6596_();
    }

    /** The recipe whose ingredients each take one distinct filled input slot, no slot left over, with its container in place. */
    @Nullable
    private EnchantalCoolerRecipe recipe(Level level) {
        for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
            if (!(recipe instanceof EnchantalCoolerRecipe cooler)) continue;
            List<ItemStack> left = new ArrayList<>();
            for (int slot = 0; slot < 4; slot++) if (!inventory.getStackInSlot(slot).m_41619_()) left.add(inventory.getStackInSlot(slot));
            boolean all = !left.isEmpty();
            for (Ingredient ingredient : cooler.m_7527_()) {
                ItemStack match = left.stream().filter(ingredient).findFirst().orElse(null);
                if (match == null) { all = false; break; }
                left.remove(match);
            }
            ItemStack container = cooler.getContainer();
            if (all && left.isEmpty() && (container.m_41619_() || ItemStack.m_41656_(containerSlot.getStackInSlot(0), container))) return cooler;
        }
        return null;
    }
}
