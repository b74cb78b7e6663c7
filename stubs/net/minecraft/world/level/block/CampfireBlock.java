// Stand-in for Minecraft's CampfireBlock: a block placed lit that places a CampfireBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CampfireBlock extends Block implements EntityBlock {
    public static final BooleanProperty f_51227_ = BooleanProperty.m_61465_("lit");
    private final BlockState lit;

    public CampfireBlock() {
        // Only the lit property exists here; Minecraft's campfire also has signal fire,
        // waterlogged and facing.
        super(f_51227_);
        lit = super.m_49966_().m_61124_(f_51227_, true);
    }

    @Override public BlockState m_49966_() { return lit; }
    @Override public BlockState defaultBlockState() { return lit; }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new CampfireBlockEntity(pos, state); }
}
