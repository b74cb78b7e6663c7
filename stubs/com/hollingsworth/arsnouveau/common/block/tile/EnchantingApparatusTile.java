// Stand-in for Ars Nouveau's EnchantingApparatusTile: a craft started with the reagent in it finishes on ticks,
// taking the pedestal items (leaving their remainders) and putting the result in its slot.
package com.hollingsworth.arsnouveau.common.block.tile;

import com.hollingsworth.arsnouveau.api.enchanting_apparatus.EnchantingApparatusRecipe;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class EnchantingApparatusTile extends SingleItemTile {
    public boolean isCrafting;
    @Nullable
    private EnchantingApparatusRecipe recipe;
    private int counter;

    public EnchantingApparatusTile(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public List<BlockPos> pedestalList() {
        return pedestalsAround();
    }

    /**
     * No source cost is checked or drawn in this stub, while Ars Nouveau's apparatus needs source
     * before it crafts.
     */
    public boolean attemptCraft(ItemStack catalyst, Player player) {
        if (isCrafting) return false;
        recipe = m_58904_().m_7465_().m_44051_().stream().filter(EnchantingApparatusRecipe.class::isInstance)
                .map(EnchantingApparatusRecipe.class::cast).filter(r -> r.isMatch(pedestalStacks(), catalyst)).findFirst().orElse(null);
        isCrafting = recipe != null;
        counter = 0;
        return isCrafting;
    }

    @Override
    public void hostTick() {
        if (!isCrafting || ++counter < 20) return;
        ItemStack result = recipe.getResult(pedestalStacks(), m_8020_(0), this);
        for (BlockPos pos : pedestalList()) {
            ArcanePedestalTile pedestal = (ArcanePedestalTile) m_58904_().m_7702_(pos);
            pedestal.m_6836_(0, pedestal.m_8020_(0).getCraftingRemainingItem());
        }
        m_6836_(0, result);
        isCrafting = false;
        recipe = null;
    }
}
