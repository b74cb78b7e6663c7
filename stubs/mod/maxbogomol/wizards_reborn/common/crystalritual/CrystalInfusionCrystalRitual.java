// Stand-in for Wizards Reborn's crystal infusion ritual: starts when the pedestals in its area hold a
// crystal infusion recipe's inputs; at its end they are used up and the result drops above the crystal.
package mod.maxbogomol.wizards_reborn.common.crystalritual;

import java.util.ArrayList;
import java.util.List;
import mod.maxbogomol.wizards_reborn.api.crystalritual.CrystalRitual;
import mod.maxbogomol.wizards_reborn.common.block.arcane_pedestal.ArcanePedestalBlockEntity;
import mod.maxbogomol.wizards_reborn.common.block.crystal.CrystalBlockEntity;
import mod.maxbogomol.wizards_reborn.common.recipe.CrystalInfusionRecipe;
import mod.maxbogomol.wizards_reborn.common.recipe.WizardsRebornRecipes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CrystalInfusionCrystalRitual extends CrystalRitual {
    public CrystalInfusionCrystalRitual() { super("wizards_reborn:crystal_infusion"); }

    private List<ArcanePedestalBlockEntity> pedestals(CrystalBlockEntity crystal) {
        return getPedestalsWithArea(crystal.m_58904_(), crystal.m_58899_(), getArea(crystal));
    }

    private CrystalInfusionRecipe find(CrystalBlockEntity crystal) {
        List<ItemStack> items = new ArrayList<>();
        for (ArcanePedestalBlockEntity p : pedestals(crystal)) items.add(p.getItemHandler().m_8020_(0));
        return crystal.m_58904_().m_7465_().m_44013_(CrystalInfusionRecipe.TYPE).stream()
            .filter(r -> WizardsRebornRecipes.matches(r.m_7527_(), items)).findFirst().orElse(null);
    }

    @Override public boolean canStart(CrystalBlockEntity crystal) { return find(crystal) != null; }

    @Override public void end(CrystalBlockEntity crystal) {
        CrystalInfusionRecipe recipe = find(crystal);
        if (recipe == null) return;
        Level level = crystal.m_58904_();
        for (ArcanePedestalBlockEntity p : pedestals(crystal)) p.getItemHandler().m_6836_(0, ItemStack.f_41583_);
        level.m_7967_(new ItemEntity(level, crystal.m_58899_().m_123341_() + 0.5, crystal.m_58899_().m_123342_() + 1.25,
            crystal.m_58899_().m_123343_() + 0.5, recipe.m_8043_(level.m_9598_()).m_41777_()));
    }
}
