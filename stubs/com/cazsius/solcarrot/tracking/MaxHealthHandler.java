// Stand-in for SOL Carrot's MaxHealthHandler: only what CraftFlow calls. Two bonus hearts per 5 foods eaten.
package com.cazsius.solcarrot.tracking;

import net.minecraft.world.entity.player.Player;

public final class MaxHealthHandler {
    private MaxHealthHandler() {}

    public static void updateFoodHPModifier(Player player) {
        // This stub only stores the bonus in persistent data, unlike SOL Carrot, which applies it
        // to max health.
        player.getPersistentData().m_128405_("solcarrot:food_hp", FoodList.get(player).foods.size() / 5 * 2);
    }
}
