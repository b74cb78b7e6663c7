// Stand-in for Wizards Reborn's WissenCrystallizerBlock: a block that holds its block entity.
package mod.maxbogomol.wizards_reborn.common.block.wissen_crystallizer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WissenCrystallizerBlock extends Block implements EntityBlock {
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new WissenCrystallizerBlockEntity(pos, state); }
}
