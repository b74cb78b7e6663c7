// Stand-in for Wizards Reborn's RunicPedestalBlockEntity: only what CraftFlow calls.
package mod.maxbogomol.wizards_reborn.common.block.runic_pedestal;

import mod.maxbogomol.wizards_reborn.api.crystalritual.CrystalRitual;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class RunicPedestalBlockEntity extends BlockEntity {
    private CrystalRitual plateRitual;

    public RunicPedestalBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    public boolean hasRunicPlate() { return plateRitual != null; }
    public CrystalRitual getCrystalRitual() { return plateRitual; }
    /** (host) lays a runic plate of the given ritual on the pedestal, as a player does by hand. */
    public void setRunicPlate(CrystalRitual ritual) { plateRitual = ritual; }
}
