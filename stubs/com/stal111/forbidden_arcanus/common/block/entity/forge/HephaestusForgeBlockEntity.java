// Stand-in for Forbidden Arcanus's HephaestusForgeBlockEntity: only what CraftFlow calls.
// Slots 0-3 hold enhancers, slot 4 the main ingredient; its pedestals stand within 8 blocks.
package com.stal111.forbidden_arcanus.common.block.entity.forge;

import com.stal111.forbidden_arcanus.common.block.HephaestusForgeBlock;
import com.stal111.forbidden_arcanus.common.block.entity.PedestalBlockEntity;
import com.stal111.forbidden_arcanus.common.block.entity.forge.essence.EssenceManager;
import com.stal111.forbidden_arcanus.common.block.entity.forge.ritual.RitualManager;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class HephaestusForgeBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> inventory = NonNullList.m_122780_(5, ItemStack.f_41583_);
    private final EssenceManager essenceManager = new EssenceManager();
    private final RitualManager ritualManager = new RitualManager(this);

    /**
     * Passes no block entity type to the BlockEntity constructor, whereas the mod's block entity
     * passes its registered type.
     */
    public HephaestusForgeBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    public ItemStack getStack(int slot) { return inventory.get(slot); }
    public void setStack(int slot, ItemStack stack) { inventory.set(slot, stack); m_6596_(); }
    public EssenceManager getEssenceManager() { return essenceManager; }
    public RitualManager getRitualManager() { return ritualManager; }

    public int getTier() {
        BlockState state = m_58904_().m_8055_(m_58899_());
        return state.m_61138_(HephaestusForgeBlock.TIER) ? state.m_61143_(HephaestusForgeBlock.TIER) : 1;
    }

    public List<PedestalBlockEntity> getPedestals() {
        List<PedestalBlockEntity> list = new ArrayList<>();
        for (int dx = -8; dx <= 8; dx++) for (int dy = -8; dy <= 8; dy++) for (int dz = -8; dz <= 8; dz++)
            if (m_58904_().m_7702_(m_58899_().m_7918_(dx, dy, dz)) instanceof PedestalBlockEntity p) list.add(p);
        return list;
    }

    @Override public void hostTick() { ritualManager.tick(); }
}
