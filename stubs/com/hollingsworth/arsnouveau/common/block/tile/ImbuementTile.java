// Stand-in for Ars Nouveau's ImbuementTile: the item in it turns into the matching recipe's output on ticks;
// the pedestal items stay.
package com.hollingsworth.arsnouveau.common.block.tile;

import com.hollingsworth.arsnouveau.common.crafting.recipes.ImbuementRecipe;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ImbuementTile extends SingleItemTile {
    @Nullable
    public ImbuementRecipe recipe;
    private int progress;

    public ImbuementTile(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public List<BlockPos> getNearbyPedestals() {
        return pedestalsAround();
    }

    /**
     * Imbuing here needs no source; Ars Nouveau's chamber draws source to make progress.
     */
    @Override
    public void hostTick() {
        if (recipe == null) {
            progress = 0;
            recipe = m_58904_().m_7465_().m_44051_().stream().filter(ImbuementRecipe.class::isInstance)
                    .map(ImbuementRecipe.class::cast).filter(r -> r.isMatch(this)).findFirst().orElse(null);
            return;
        }
        if (!recipe.isMatch(this)) { recipe = null; return; }
        if (++progress < 20) return;
        m_6836_(0, recipe.output.m_41777_());
        recipe = null;
    }
}
