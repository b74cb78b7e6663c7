// Stand-in for SOL Sweet Potato's FoodList: only what CraftFlow calls. Diversity = distinct foods among the last size() eaten.
package com.tarinoita.solsweetpotato.tracking;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.tarinoita.solsweetpotato.SOLSweetPotatoConfig;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public class FoodList {
    private static final Map<Player, FoodList> LISTS = new WeakHashMap<>();
    private final Deque<Item> recent = new ArrayDeque<>();
    private final Set<Item> everEaten = new HashSet<>();
    private int foodsEaten;

    public static synchronized FoodList get(Player player) {
        return LISTS.computeIfAbsent(player, p -> new FoodList());
    }

    void add(Item item) {
        recent.addLast(item);
        while (recent.size() > SOLSweetPotatoConfig.size()) recent.removeFirst();
        everEaten.add(item);
        foodsEaten++;
    }

    public int getFoodsEaten() { return foodsEaten; }

    public boolean hasEaten(Item item) { return everEaten.contains(item); }

    public double foodDiversity() { return new HashSet<>(recent).size(); }

    /** The diversity the player would have after eating this item now. */
    public double simulateFoodAdd(Item item) {
        Deque<Item> after = new ArrayDeque<>(recent);
        after.addLast(item);
        while (after.size() > SOLSweetPotatoConfig.size()) after.removeFirst();
        return new HashSet<>(after).size();
    }
}
