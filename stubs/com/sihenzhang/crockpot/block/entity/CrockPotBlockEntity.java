// Stand-in for CrockPot's CrockPotBlockEntity: only what CraftFlow calls. Slots 0-3 ingredients, 4 fuel,
// 5 result (also its ITEM_HANDLER capability); on ticks it burns fuel, cooks the top-priority matching recipe and puts the result in slot 5.
package com.sihenzhang.crockpot.block.entity;

import com.sihenzhang.crockpot.base.FoodValues;
import com.sihenzhang.crockpot.recipe.FoodValuesDefinition;
import com.sihenzhang.crockpot.recipe.cooking.CrockPotCookingRecipe;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

public class CrockPotBlockEntity extends BlockEntity {
    private final ItemStackHandler items = new ItemStackHandler(6);
    private final int potLevel;
    @Nullable
    private CrockPotCookingRecipe cooking;
    private int progress, burnTime;

    public CrockPotBlockEntity(BlockPos pos, BlockState state, int potLevel) {
        // Passes no block entity type to the BlockEntity constructor, whereas the mod's block
        // entity passes its registered type.
        super(null, pos, state);
        this.potLevel = potLevel;
    }

    public ItemStackHandler getItemHandler() { return items; }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> items).cast() : super.getCapability(cap, side);
    }
    public boolean isCooking() { return cooking != null; }
    public int getPotLevel() { return potLevel; }

    public static boolean isFuel(ItemStack stack) {
        return ForgeHooks.getBurnTime(stack, null) > 0;
    }

    @Nullable
    public CrockPotCookingRecipe.Wrapper getRecipeWrapper() {
        List<ItemStack> inputs = new ArrayList<>();
        List<FoodValues> values = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ItemStack stack = items.getStackInSlot(i);
            if (stack.m_41619_()) return null;
            inputs.add(stack.m_41777_());
            values.add(FoodValuesDefinition.getFoodValues(stack, m_58904_()));
        }
        return new CrockPotCookingRecipe.Wrapper(inputs, FoodValues.merge(values), potLevel);
    }

    @Override
    public void hostTick() {
        if (burnTime > 0) burnTime--;
        if (cooking == null) {
            CrockPotCookingRecipe.Wrapper wrapper = getRecipeWrapper();
            if (wrapper == null || !items.getStackInSlot(5).m_41619_()) return;
            cooking = m_58904_().m_7465_().m_44051_().stream()
                    .filter(CrockPotCookingRecipe.class::isInstance).map(CrockPotCookingRecipe.class::cast)
                    .filter(r -> r.matches(wrapper, m_58904_()))
                    .max(Comparator.comparingInt(CrockPotCookingRecipe::getPriority)).orElse(null);
            progress = 0;
            if (cooking == null) return;
        }
        if (burnTime <= 0) {
            ItemStack fuel = items.getStackInSlot(4);
            if (!isFuel(fuel)) return;
            burnTime = ForgeHooks.getBurnTime(fuel, null);
            items.extractItem(4, 1, false);
        }
        if (++progress < cooking.getCookingTime()) return;
        for (int i = 0; i < 4; i++) items.extractItem(i, 1, false);
        items.setStackInSlot(5, cooking.getResult().m_41777_());
        cooking = null;
        m_6596_();
    }
}
