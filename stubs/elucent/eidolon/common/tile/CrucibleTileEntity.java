// Stand-in for Eidolon's CrucibleTileEntity: only what CraftFlow calls.
package elucent.eidolon.common.tile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fluids.capability.templates.FluidTank;

/** Crucible: holds water in its tank and boils while a fire is below; records the steps made in it. */
public class CrucibleTileEntity extends BlockEntity {
    public static class CrucibleStep {
        private final int stirs;
        private final List<ItemStack> contents;

        public CrucibleStep(int stirs, List<ItemStack> contents) {
            this.stirs = stirs;
            this.contents = contents;
        }

        public int getStirs() { return stirs; }
        public List<ItemStack> getContents() { return contents; }
    }

    public boolean hasWater;
    public final FluidTank tank = new FluidTank(1000);
    private boolean boiling;
    private final List<CrucibleStep> steps = new ArrayList<>();

    public CrucibleTileEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    @Override
    public void hostTick() {
        Level level = m_58904_();
        if (level == null) return;
        hasWater = tank.getFluidAmount() >= 1000;
        BlockState below = level.m_8055_(m_58899_().m_7495_());
        boiling = hasWater && below.m_60713_(Blocks.f_50083_);
    }
}
