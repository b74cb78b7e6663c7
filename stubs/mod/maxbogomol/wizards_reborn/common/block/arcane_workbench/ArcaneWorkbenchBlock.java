// Stand-in for Wizards Reborn's ArcaneWorkbenchBlock: a block that holds its block entity.
package mod.maxbogomol.wizards_reborn.common.block.arcane_workbench;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ArcaneWorkbenchBlock extends Block implements EntityBlock {
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new ArcaneWorkbenchBlockEntity(pos, state); }
}
