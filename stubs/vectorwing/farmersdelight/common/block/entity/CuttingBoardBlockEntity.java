// Stand-in for Farmer's Delight's CuttingBoardBlockEntity: holds one item and cuts it with a tool into dropped results.
package vectorwing.farmersdelight.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

public class CuttingBoardBlockEntity extends BlockEntity {
    private ItemStack stored = ItemStack.f_41583_;

    /**
     * The block entity type passed to super is null here, whereas Farmer's Delight passes its
     * registered cutting board type.
     */
    public CuttingBoardBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    public boolean isEmpty() { return stored.m_41619_(); }

    public boolean addItem(ItemStack stack) {
        if (!isEmpty() || stack.m_41619_()) return false;
        stored = stack.m_41620_(1);
        m_6596_();
        return true;
    }

    public ItemStack removeItem() {
        ItemStack item = stored;
        stored = ItemStack.f_41583_;
        return item;
    }

    /** Cuts the stored item with the tool: drops the recipe's results above the board and wears the tool. */
    public boolean processStoredItemUsingTool(ItemStack tool, Player player) {
        Level level = m_58904_();
        if (level == null || isEmpty()) return false;
        for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
            if (!(recipe instanceof CuttingBoardRecipe cutting) || !cutting.m_7527_().get(0).test(stored)
                    || !cutting.getTool().test(tool)) continue;
            BlockPos pos = m_58899_();
            for (ItemStack result : cutting.getResults()) {
                level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5, result.m_41777_()));
            }
            if (tool.m_41763_()) {
                // Damage is added directly, with no Unbreaking or creative-mode check, unlike the
                // hurtAndBreak call in Farmer's Delight.
                tool.m_41721_(tool.m_41773_() + 1);
                if (tool.m_41773_() >= tool.m_41776_()) tool.m_41774_(1);
            }
            stored = ItemStack.f_41583_;
            m_6596_();
            return true;
        }
        return false;
    }
}
