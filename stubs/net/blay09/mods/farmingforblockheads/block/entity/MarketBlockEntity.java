// Stand-in for Farming for Blockheads' MarketBlockEntity: only what CraftFlow calls.
package net.blay09.mods.farmingforblockheads.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MarketBlockEntity extends BlockEntity {
    public MarketBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }
}
