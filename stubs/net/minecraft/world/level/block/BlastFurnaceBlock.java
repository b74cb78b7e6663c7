// Stand-in for Minecraft's BlastFurnaceBlock: places a BlastFurnaceBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Gives no ticker, unlike Minecraft; the level's hostTick drives the block entity.
 */
public class BlastFurnaceBlock extends AbstractFurnaceBlock {
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new BlastFurnaceBlockEntity(pos, state); }
}
