// Stand-in for Tom's Simple Storage's CraftingTerminalBlockEntity: only what CraftFlow calls.
package com.tom.storagemod.tile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CraftingTerminalBlockEntity extends StorageTerminalBlockEntity {
    public CraftingTerminalBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }
}
