/*
 * Opens the Beyond Dimensions Net Terminal for a server player by calling the terminal item's
 * m_7203_ method through reflection, and returns true once such a call completes without throwing.
 * Terminals held in either hand are tried first. Otherwise each inventory slot holding a terminal
 * is tried after its stack is temporarily swapped into the main hand.
 */
package com.calvaria.craftflow.server;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

/** Opens Beyond Dimensions' Net Terminal when that optional mod is present. */
public final class BeyondTerminalOpener {

    private BeyondTerminalOpener() {
    }

    public static boolean open(ServerPlayer player) {
        // A null player or an absent mod returns false before any reflection is attempted.
        if (player == null || !ModList.get().isLoaded("beyonddimensions")) return false;
        // A terminal whose call throws falls through to the other hand and then to the inventory
        // scan.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (stack.m_41619_() || !isTerminal(stack)) continue;
            try {
                stack.m_41720_().getClass()
                        .getMethod("m_7203_", Level.class, Player.class, InteractionHand.class)
                        .invoke(stack.m_41720_(), player.m_284548_(), player, hand);
                return true;
            } catch (Throwable ignored) {
            }
        }

        // Temporarily move an inventory terminal into the main hand so it can be used.
        for (int index = 0; index < player.m_150109_().m_6643_(); index++) {
            ItemStack stack = player.m_150109_().m_8020_(index);
            if (stack.m_41619_() || !isTerminal(stack)) continue;
            try {
                InteractionHand hand = InteractionHand.MAIN_HAND;
                ItemStack previous = player.m_21120_(hand);
                // The slot and the main hand swap stacks for the call, and the finally block puts
                // both back even when the call throws, so the inventory ends as it started.
                player.m_150109_().m_6836_(index, previous);
                player.m_21008_(hand, stack);
                try {
                    stack.m_41720_().getClass()
                            .getMethod("m_7203_", Level.class, Player.class, InteractionHand.class)
                            .invoke(stack.m_41720_(), player.m_284548_(), player, hand);
                } finally {
                    player.m_21008_(hand, previous);
                    player.m_150109_().m_6836_(index, stack);
                }
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Matches the exact Beyond Dimensions class name or any item class whose name ends with
     * NetTerminalItem.
     */
    private static boolean isTerminal(ItemStack stack) {
        String name = stack.m_41720_().getClass().getName();
        return name.equals("com.wintercogs.beyonddimensions.common.item.NetTerminalItem")
                || name.endsWith("NetTerminalItem");
    }
}
