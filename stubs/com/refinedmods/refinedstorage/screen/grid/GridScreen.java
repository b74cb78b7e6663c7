// Stand-in for Refined Storage's GridScreen: only what CraftFlow finds by name (getGrid; Forge's getGuiLeft/getGuiTop/getYSize).
package com.refinedmods.refinedstorage.screen.grid;

import com.refinedmods.refinedstorage.api.network.grid.IGrid;
import com.refinedmods.refinedstorage.container.GridContainerMenu;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public class GridScreen extends AbstractContainerScreen<GridContainerMenu> {
    public GridScreen(GridContainerMenu menu, Component title) {
        super(menu, title);
        this.imageWidth = 227;
        this.imageHeight = 200;
    }

    public IGrid getGrid() { return menu.getGrid(); }
}
