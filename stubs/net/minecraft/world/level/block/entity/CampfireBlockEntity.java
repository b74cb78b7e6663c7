// Stand-in for Minecraft's CampfireBlockEntity: while lit, cooks each placed item and drops the result.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

public class CampfireBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(4, ItemStack.f_41583_);
    private final int[] cookingProgress = new int[4];
    private final int[] cookingTime = new int[4];

    /**
     * Passes no block entity type, whereas Minecraft's campfire passes the campfire type to its
     * parent.
     */
    public CampfireBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    /** getItems */
    public NonNullList<ItemStack> m_59065_() { return items; }

    /** placeFood: one item of the stack goes into the first free spot. */
    public boolean m_238284_(@Nullable Entity entity, ItemStack stack, int cookTime) {
        // The entity argument is ignored here, while Minecraft's campfire uses it for a
        // block-change game event when food is placed.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) {
                cookingTime[i] = cookTime;
                cookingProgress[i] = 0;
                items.set(i, stack.m_41620_(1));
                m_6596_();
                return true;
            }
        }
        return false;
    }

    /** clearContent */
    public void m_6211_() { for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.f_41583_); }

    @Override public void hostTick() {
        Level level = m_58904_();
        BlockState state = m_58900_();
        // When unlit, this stub keeps each slot's progress, whereas Minecraft's unlit campfire
        // lowers it by 2 each tick toward zero.
        if (level == null || level.m_5776_() || !state.m_61138_(CampfireBlock.f_51227_) || !state.m_61143_(CampfireBlock.f_51227_)) return;
        for (int i = 0; i < items.size(); i++) {
            ItemStack item = items.get(i);
            if (item.m_41619_() || ++cookingProgress[i] < cookingTime[i]) continue;
            ItemStack result = item;
            for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
                if (recipe.m_6671_() == RecipeType.f_44111_ && recipe.m_7527_().get(0).test(item)) {
                    result = recipe.m_8043_(level.m_9598_()).m_41777_();
                    break;
                }
            }
            items.set(i, ItemStack.f_41583_);
            BlockPos pos = m_58899_();
            // Drops at the block's centre, one block up, without the random offset and motion
            // Minecraft gives dropped results.
            level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5, result));
        }
    }
}
