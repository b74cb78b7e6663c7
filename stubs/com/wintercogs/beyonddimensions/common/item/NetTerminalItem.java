// Stand-in for Beyond Dimensions' NetTerminalItem: using it opens the player's primary net in a terminal menu.
package com.wintercogs.beyonddimensions.common.item;

import com.wintercogs.beyonddimensions.api.dimensionnet.DimensionsNet;
import com.wintercogs.beyonddimensions.common.menu.NetTerminalMenu;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class NetTerminalItem extends NetedItem {
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        DimensionsNet net = DimensionsNet.getPrimaryNetFromPlayer(player);
        // Sets the menu directly and tells the client nothing; the mod opens a client screen.
        if (!level.m_5776_() && net != null) player.f_36096_ = new NetTerminalMenu(1, net);
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
    }
}
