// Stand-in for Goety's DarkAltarBlockEntity: only what CraftFlow calls.
package com.Polarice3.Goety.common.blocks.entities;

import java.util.ArrayList;
import java.util.List;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.Polarice3.Goety.common.ritual.Ritual;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Dark altar: a started ritual draws its soul cost each second from the cursed cage below; after its
 * duration it uses up the activation item and the pedestal ingredients and drops the result above.
 */
public class DarkAltarBlockEntity extends PedestalBlockEntity {
    private RitualRecipe currentRitualRecipe;
    private int currentTime;
    private int ticks;

    public DarkAltarBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public RitualRecipe getCurrentRitualRecipe() {
        return currentRitualRecipe;
    }

    public void startRitual(Player player, ItemStack activationItem, RitualRecipe ritual) {
        handler.setStackInSlot(0, activationItem.m_41777_());
        currentRitualRecipe = ritual;
        currentTime = 0;
        ticks = 0;
        m_6596_();
    }

    @Override
    public void hostTick() {
        Level level = m_58904_();
        if (currentRitualRecipe == null || level == null || ++ticks % 20 != 0) return;
        if (!(level.m_7702_(m_58899_().m_7495_()) instanceof CursedCageBlockEntity cage)
                || !cage.decreaseSouls(currentRitualRecipe.getSoulCost())) {
            currentRitualRecipe = null;
            return;
        }
        if (++currentTime < currentRitualRecipe.getDuration()) return;
        RitualRecipe ritual = currentRitualRecipe;
        currentRitualRecipe = null;
        List<PedestalBlockEntity> pedestals = new ArrayList<>();
        int r = Ritual.PEDESTAL_RANGE;
        for (BlockPos pos : BlockPos.m_121940_(m_58899_().m_7918_(-r, -r, -r), m_58899_().m_7918_(r, r, r))) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof PedestalBlockEntity pedestal && !(be instanceof DarkAltarBlockEntity)) pedestals.add(pedestal);
        }
        List<PedestalBlockEntity> used = new ArrayList<>();
        for (Ingredient ingredient : ritual.m_7527_()) {
            PedestalBlockEntity match = pedestals.stream()
                    .filter(p -> !used.contains(p) && ingredient.test(p.handler.getStackInSlot(0))).findFirst().orElse(null);
            if (match == null) return;
            used.add(match);
        }
        for (PedestalBlockEntity pedestal : used) pedestal.handler.extractItem(0, 1, false);
        handler.extractItem(0, 1, false);
        BlockPos pos = m_58899_();
        level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 1.25, pos.m_123343_() + 0.5,
                ritual.m_8043_(level.m_9598_()).m_41777_()));
        m_6596_();
    }
}
