// Stand-in for SOL Carrot's SOLCarrotAPI: only what CraftFlow calls.
package com.cazsius.solcarrot.api;

import net.minecraft.world.entity.player.Player;

public final class SOLCarrotAPI {
    private SOLCarrotAPI() {}

    /** The real mod sends the list to the player's client; here no client copy of SOL's list exists. */
    public static void syncFoodList(Player player) {}
}
