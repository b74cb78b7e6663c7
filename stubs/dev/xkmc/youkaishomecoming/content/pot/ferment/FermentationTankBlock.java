// Stand-in for Youkai's Homecoming's fermentation tank block: a lid ("open") and the tank's block entity.
package dev.xkmc.youkaishomecoming.content.pot.ferment;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class FermentationTankBlock extends Block implements EntityBlock {
    public static final BooleanProperty OPEN = BooleanProperty.m_61465_("open");

    public FermentationTankBlock() {
        super(OPEN);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new FermentationTankBlockEntity(pos, state);
    }
}
