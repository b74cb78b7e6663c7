// Stand-in for Minecraft's SmokerBlock: places a SmokerBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Gives no ticker, unlike Minecraft; the level's hostTick drives the block entity.
 */
public class SmokerBlock extends AbstractFurnaceBlock {
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new SmokerBlockEntity(pos, state); }
}
