// Stand-in for Forbidden Arcanus's PedestalBlock (registered as darkstone_pedestal): holds a PedestalBlockEntity.
package com.stal111.forbidden_arcanus.common.block;

import com.stal111.forbidden_arcanus.common.block.entity.PedestalBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PedestalBlock extends Block implements EntityBlock {
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new PedestalBlockEntity(pos, state); }
}
