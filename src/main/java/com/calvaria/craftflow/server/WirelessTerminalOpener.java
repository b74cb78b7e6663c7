/*
 * Opens a Refined Storage wireless crafting grid for the first wireless crafting grid item found
 * in the player's indexed stacks. It does this by calling GridManager.openGrid reflectively, with
 * a PlayerSlot built from that stack's index. Only the first match is tried: if opening it fails,
 * the method returns false without looking at later stacks. Every outcome is logged.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class WirelessTerminalOpener {

    public static boolean openFirstTerminal(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (isRsCraftingTerminal(stack)) {
                // Returns on the first match even when opening fails, so a second crafting grid
                // item further along is never tried.
                return openViaGridManager(player, stack, i);
            }
        }
        CraftFlow.LOGGER.warn("No wireless terminal found");
        return false;
    }

    /**
     * 通过 GridManager.openGrid 打开
     */
    private static boolean openViaGridManager(ServerPlayer player, ItemStack stack, int invIndex) {
        try {
            Class<?> apiCls = Class.forName("com.refinedmods.refinedstorage.apiimpl.API");
            Object api = apiCls.getMethod("instance").invoke(null);
            Object gridManager = api.getClass().getMethod("getGridManager").invoke(api);

            // PlayerSlot
            Class<?> playerSlotCls = Class.forName("com.refinedmods.refinedstorage.inventory.player.PlayerSlot");
            // The slot index is passed along so the opened grid is tied to the item at that
            // position.
            Object playerSlot = playerSlotCls.getConstructor(int.class).newInstance(invIndex);

            // WirelessCraftingGridGridFactory.ID
            Class<?> gfCls = Class.forName("com.refinedmods.refinedstorageaddons.apiimpl.network.grid.WirelessCraftingGridGridFactory");
            Object factoryId = gfCls.getField("ID").get(null);

            // openGrid is looked up by exact parameter types, using the runtime class of the
            // factory ID. Any mismatch throws NoSuchMethodException, which is logged below and
            // reported as false.
            gridManager.getClass().getMethod("openGrid",
                            factoryId.getClass(), ServerPlayer.class, ItemStack.class, playerSlotCls)
                    .invoke(gridManager, factoryId, player, stack, playerSlot);

            CraftFlow.LOGGER.info("Opened wireless terminal via GridManager, slot={}", invIndex);
            return true;
        } catch (Exception e) {
            CraftFlow.LOGGER.error("GridManager.openGrid failed, slot={}", invIndex, e);
            return false;
        }
    }

    private static boolean isRsCraftingTerminal(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        String cn = stack.m_41720_().getClass().getName();
        // The endsWith test also accepts any class from any package whose name ends in
        // WirelessCraftingGridItem.
        return cn.equals("com.refinedmods.refinedstorageaddons.item.WirelessCraftingGridItem")
                || cn.endsWith("WirelessCraftingGridItem");
    }
}
