// Stand-in for Wizards Reborn's CrystalBlock: a block that holds its block entity.
package mod.maxbogomol.wizards_reborn.common.block.crystal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CrystalBlock extends Block implements EntityBlock {
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new CrystalBlockEntity(pos, state); }
}
