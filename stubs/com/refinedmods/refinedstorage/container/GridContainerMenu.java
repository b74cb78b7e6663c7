// Stand-in for Refined Storage's GridContainerMenu: only what CraftFlow calls.
package com.refinedmods.refinedstorage.container;

import com.refinedmods.refinedstorage.api.network.grid.IGrid;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class GridContainerMenu extends AbstractContainerMenu {
    private final IGrid grid;

    public GridContainerMenu(IGrid grid, int windowId) {
        super(null, windowId);
        this.grid = grid;
    }

    public IGrid getGrid() { return grid; }
    /** Real grid: recomputes the crafting result; this stand-in has no result slot. */
    public void onCraftingMatrixChanged() {}

    /**
     * Moves nothing here; Refined Storage's grid moves the clicked stack.
     */
    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
    @Override public boolean m_6875_(Player player) { return true; }
}
