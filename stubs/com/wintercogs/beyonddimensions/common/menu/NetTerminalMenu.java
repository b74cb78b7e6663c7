// Stand-in for Beyond Dimensions' net terminal menu: shows the player's primary net.
package com.wintercogs.beyonddimensions.common.menu;

import com.wintercogs.beyonddimensions.api.dimensionnet.DimensionsNet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class NetTerminalMenu extends AbstractContainerMenu {
    private final DimensionsNet net;

    public NetTerminalMenu(int id, DimensionsNet net) {
        // Null menu type here, unlike the mod's registered one.
        super(null, id);
        this.net = net;
    }

    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
    @Override public boolean m_6875_(Player player) { return true; }
}
