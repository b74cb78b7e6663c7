// Stand-in for Minecraft's CraftingMenu: a crafting table's 3x3 grid.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CraftingMenu extends AbstractContainerMenu {
    public final CraftingContainer f_39348_ = new TransientCraftingContainer(this, 3, 3);

    public CraftingMenu(int containerId) { super(null, containerId); }

    /**
     * Moves nothing, unlike Minecraft's CraftingMenu, which shift-moves the stack between grid and
     * inventory.
     */
    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
    @Override public boolean m_6875_(Player player) { return true; }
}
