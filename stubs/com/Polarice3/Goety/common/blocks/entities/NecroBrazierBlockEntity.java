// Stand-in for Goety's NecroBrazierBlockEntity: only what CraftFlow calls.
package com.Polarice3.Goety.common.blocks.entities;

import java.util.ArrayList;
import java.util.List;

import com.Polarice3.Goety.common.crafting.BrazierRecipe;
import com.Polarice3.Goety.common.crafting.ModRecipeSerializer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Necro brazier: activate() finds the recipe its items make and pays its souls from candlesticks; it then burns them into the result. */
public class NecroBrazierBlockEntity extends BlockEntity {
    private static final int BURN_TIME = 100;
    private final List<ItemStack> items = new ArrayList<>();
    private BrazierRecipe recipe;
    private int progress;

    public NecroBrazierBlockEntity(BlockPos pos, BlockState state) {
        // The block entity type handed to the superclass is null in this stub, unlike Goety's
        // necro brazier, which passes its own registered type.
        super(null, pos, state);
    }

    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    public BrazierRecipe getRecipe() { return recipe; }

    public void setItems(NonNullList<ItemStack> stacks) {
        items.clear();
        for (ItemStack stack : stacks) if (!stack.m_41619_()) items.add(stack.m_41777_());
        m_6596_();
    }

    public void removeAllItems() {
        items.clear();
        recipe = null;
        m_6596_();
    }

    public boolean activate(Level level) {
        if (recipe != null) return false;
        for (BrazierRecipe candidate : level.m_7465_().m_44013_(ModRecipeSerializer.BRAZIER_TYPE.get())) {
            if (matches(candidate)) {
                if (!burnSouls(level, candidate.getSoulCost())) return false;
                recipe = candidate;
                progress = 0;
                return true;
            }
        }
        return false;
    }

    @Override
    public void hostTick() {
        Level level = m_58904_();
        if (recipe == null || level == null || ++progress < BURN_TIME) return;
        items.clear();
        BlockPos pos = m_58899_();
        level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 1.25, pos.m_123343_() + 0.5,
                recipe.m_8043_(level.m_9598_()).m_41777_()));
        recipe = null;
        m_6596_();
    }

    private boolean matches(BrazierRecipe candidate) {
        if (candidate.m_7527_().size() != items.size()) return false;
        List<ItemStack> left = new ArrayList<>(items);
        for (Ingredient ingredient : candidate.m_7527_()) {
            int at = 0;
            while (at < left.size() && !ingredient.test(left.get(at))) at++;
            if (at == left.size()) return false;
            left.remove(at);
        }
        return true;
    }

    private boolean burnSouls(Level level, int cost) {
        List<SoulCandlestickBlockEntity> candles = new ArrayList<>();
        int total = 0;
        for (BlockPos pos : BlockPos.m_121940_(m_58899_().m_7918_(-8, -8, -8), m_58899_().m_7918_(8, 8, 8))) {
            if (level.m_7702_(pos) instanceof SoulCandlestickBlockEntity candle && candle.getSouls() > 0) {
                candles.add(candle);
                total += candle.getSouls();
            }
        }
        if (total < cost) return false;
        for (SoulCandlestickBlockEntity candle : candles) {
            int used = Math.min(cost, candle.getSouls());
            candle.setSouls(candle.getSouls() - used);
            cost -= used;
        }
        return true;
    }
}
