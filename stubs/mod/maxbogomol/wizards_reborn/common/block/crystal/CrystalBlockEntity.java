// Stand-in for Wizards Reborn's CrystalBlockEntity: only what CraftFlow calls.
// It sits on a runic pedestal whose plate names its ritual; the wand starts that ritual when it can
// start, and after the ritual's ticks its end() runs.
package mod.maxbogomol.wizards_reborn.common.block.crystal;

import mod.maxbogomol.wizards_reborn.api.crystalritual.CrystalRitual;
import mod.maxbogomol.wizards_reborn.common.block.runic_pedestal.RunicPedestalBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CrystalBlockEntity extends BlockEntity {
    public boolean startRitual;
    public int cooldown;
    private ItemStack crystalItem = ItemStack.f_41583_;
    private CrystalRitual running;
    private int ticks;

    public CrystalBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    public ItemStack getCrystalItem() { return crystalItem; }
    /** (host) puts the crystal item in, as a player does by hand. */
    public void setCrystalItem(ItemStack stack) { crystalItem = stack; }

    public CrystalRitual getCrystalRitual() {
        return m_58904_() != null && m_58904_().m_7702_(m_58899_().m_7495_()) instanceof RunicPedestalBlockEntity p ? p.getCrystalRitual() : null;
    }

    public void wissenWandFunction() {
        CrystalRitual ritual = getCrystalRitual();
        if (startRitual || cooldown > 0 || crystalItem.m_41619_() || ritual == null || !ritual.canStart(this)) return;
        running = ritual;
        startRitual = true;
        ticks = 0;
    }

    @Override public void hostTick() {
        if (cooldown > 0) cooldown--;
        if (!startRitual || ++ticks < running.getMaxRitualTicks()) return;
        startRitual = false;
        running.end(this);
        running = null;
        m_6596_();
    }
}
