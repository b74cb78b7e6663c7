// Stand-in for Forbidden Arcanus's (darkstone) PedestalBlockEntity: only what CraftFlow calls.
package com.stal111.forbidden_arcanus.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PedestalBlockEntity extends BlockEntity {
    private ItemStack stack = ItemStack.f_41583_;

    /**
     * Passes no block entity type to the BlockEntity constructor, whereas the mod's block entity
     * passes its registered type.
     */
    public PedestalBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    public ItemStack getStack() { return stack; }
    public void setStackAndSync(ItemStack stack) { this.stack = stack; m_6596_(); }
    public void clearStack(Level level, boolean playSound) { setStackAndSync(ItemStack.f_41583_); }
}
