// Stand-in for Ars Nouveau's ScribesTile: a glyph recipe set (paying its experience) takes its inputs one by
// one; when all are in, the glyph is made on ticks and dropped on the table.
package com.hollingsworth.arsnouveau.common.block.tile;

import com.hollingsworth.arsnouveau.common.crafting.recipes.GlyphRecipe;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.state.BlockState;

public class ScribesTile extends SingleItemTile {
    @Nullable
    public GlyphRecipe recipe;
    public boolean crafting;
    public int craftingTicks;
    public List<ItemStack> consumedStacks = new ArrayList<>();

    public ScribesTile(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public static int getTotalPlayerExperience(Player player) {
        return player.hostExperienceLevel();
    }

    public ScribesTile getLogicTile() {
        return this;
    }

    public void setRecipe(GlyphRecipe recipe, Player player) {
        if (!player.m_7500_()) {
            if (getTotalPlayerExperience(player) < recipe.exp) return;
            player.m_6756_(-recipe.exp);
        }
        this.recipe = recipe;
        consumedStacks.clear();
    }

    public boolean consumeStack(ItemStack stack) {
        if (recipe == null || crafting) return false;
        List<Ingredient> left = new ArrayList<>(recipe.inputs);
        for (ItemStack consumed : consumedStacks) left.stream().filter(i -> i.test(consumed)).findFirst().ifPresent(left::remove);
        Ingredient hit = left.stream().filter(i -> i.test(stack)).findFirst().orElse(null);
        if (hit == null) return false;
        consumedStacks.add(stack.m_41777_());
        crafting = left.size() == 1;
        return true;
    }

    @Override
    public void hostTick() {
        if (!crafting || ++craftingTicks < 20) return;
        BlockPos pos = m_58899_();
        m_58904_().m_7967_(new ItemEntity(m_58904_(), pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, recipe.output.m_41777_()));
        recipe = null;
        crafting = false;
        craftingTicks = 0;
        consumedStacks.clear();
    }
}
