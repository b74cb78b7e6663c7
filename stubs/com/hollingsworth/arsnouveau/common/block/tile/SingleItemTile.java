// Stand-in for Ars Nouveau's one-slot tiles: a block entity that is a one-slot Container.
package com.hollingsworth.arsnouveau.common.block.tile;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SingleItemTile extends BlockEntity implements Container {
    private ItemStack stack = ItemStack.f_41583_;

    public SingleItemTile(BlockPos pos, BlockState state) {
        // A null type is passed, so getType() gives null here, unlike a registered block entity.
        super(null, pos, state);
    }

    @Override public int m_6643_() { return 1; }
    @Override public ItemStack m_8020_(int slot) { return stack; }
    @Override public void m_6836_(int slot, ItemStack stack) { this.stack = stack; }

    /** The pedestals within 3 blocks, nearest scan order. */
    protected List<BlockPos> pedestalsAround() {
        List<BlockPos> found = new ArrayList<>();
        for (int x = -3; x <= 3; x++) for (int y = -1; y <= 1; y++) for (int z = -3; z <= 3; z++) {
            BlockPos pos = m_58899_().m_7918_(x, y, z);
            if (m_58904_().m_7702_(pos) instanceof ArcanePedestalTile) found.add(pos);
        }
        return found;
    }

    public List<ItemStack> pedestalStacks() {
        List<ItemStack> stacks = new ArrayList<>();
        for (BlockPos pos : pedestalsAround()) {
            ItemStack item = ((ArcanePedestalTile) m_58904_().m_7702_(pos)).m_8020_(0);
            if (!item.m_41619_()) stacks.add(item);
        }
        return stacks;
    }
}
