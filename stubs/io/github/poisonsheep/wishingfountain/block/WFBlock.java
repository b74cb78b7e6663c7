// Stand-in for Wishing Fountain's WFBlock: only what CraftFlow calls (by reflection). A wish takes the items on
// the fountain's parts, and when they make a fountain recipe the result appears at the wishing player's feet.
package io.github.poisonsheep.wishingfountain.block;

import io.github.poisonsheep.wishingfountain.recipe.WFRecipe;
import io.github.poisonsheep.wishingfountain.tileentity.WFEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WFBlock extends Block implements EntityBlock {
    public WFBlock() { super(); }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new WFEntity(pos, state); }

    private void craft(Level level, WFEntity entity, Player player) {
        List<WFEntity> parts = new ArrayList<>();
        for (BlockPos pos : entity.getBlockPosList().getData()) {
            if (level.m_7702_(pos) instanceof WFEntity part && part.isCanPlaceItem() && !part.handler.getStackInSlot(0).m_41619_()) parts.add(part);
        }
        for (WFRecipe recipe : level.m_7465_().m_44013_(WFRecipe.TYPE)) {
            List<WFEntity> used = match(recipe, parts);
            if (used == null) continue;
            for (WFEntity part : used) {
                part.handler.extractItem(0, 1, false);
                part.refresh();
            }
            level.m_7967_(new ItemEntity(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), recipe.m_8043_(level.m_9598_()).m_41777_()));
            return;
        }
    }

    // Each ingredient takes one part whose item it accepts; null when one is left unmet.
    private static List<WFEntity> match(WFRecipe recipe, List<WFEntity> parts) {
        List<WFEntity> free = new ArrayList<>(parts), used = new ArrayList<>();
        for (Ingredient ingredient : recipe.m_7527_()) {
            if (ingredient.m_43947_()) continue;
            WFEntity part = free.stream().filter(p -> ingredient.test(p.handler.getStackInSlot(0))).findFirst().orElse(null);
            if (part == null) return null;
            free.remove(part);
            used.add(part);
        }
        return used.isEmpty() ? null : used;
    }
}
