// Stand-in for SOL Carrot's FoodList: only what CraftFlow calls. The set of foods a player has ever eaten.
package com.cazsius.solcarrot.tracking;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public class FoodList {
    private static final Map<Player, FoodList> LISTS = new WeakHashMap<>();
    final Set<Item> foods = new LinkedHashSet<>();

    public static synchronized FoodList get(Player player) {
        return LISTS.computeIfAbsent(player, p -> new FoodList());
    }

    public boolean addFood(Item item) { return foods.add(item); }

    public boolean hasEaten(Item item) { return foods.contains(item); }
}
