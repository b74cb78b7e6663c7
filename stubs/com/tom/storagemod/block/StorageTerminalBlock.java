// Stand-in for Tom's Simple Storage's StorageTerminalBlock: places a StorageTerminalBlockEntity.
package com.tom.storagemod.block;

import com.tom.storagemod.tile.StorageTerminalBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StorageTerminalBlock extends Block implements EntityBlock {
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new StorageTerminalBlockEntity(pos, state); }
}
