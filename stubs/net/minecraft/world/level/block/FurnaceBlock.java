// Stand-in for Minecraft's FurnaceBlock: places a FurnaceBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Gives no ticker, unlike Minecraft; the level's hostTick drives the block entity.
 */
public class FurnaceBlock extends AbstractFurnaceBlock {
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new FurnaceBlockEntity(pos, state); }
}
