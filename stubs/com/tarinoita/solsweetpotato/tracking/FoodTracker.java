// Stand-in for SOL Sweet Potato's FoodTracker: only what CraftFlow calls.
package com.tarinoita.solsweetpotato.tracking;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public final class FoodTracker {
    private FoodTracker() {}

    public static void updateFoodList(Item food, Player player) { FoodList.get(player).add(food); }
}
