// Stand-in for Diet's DietApi: only what CraftFlow calls. Groups (host-registered) list their items; a food gives
// nutrition * 0.05 shared among the groups it belongs to.
package com.illusivesoulworks.diet.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.illusivesoulworks.diet.api.type.IDietGroup;
import com.illusivesoulworks.diet.api.type.IDietResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class DietApi {
    private static final DietApi INSTANCE = new DietApi();
    public static final List<Group> GROUPS = new CopyOnWriteArrayList<>();

    /**
     * Groups here list a fixed item set; Diet itself fills each group from an item tag.
     */
    public record Group(String getName, float getDefaultValue, Set<Item> items) implements IDietGroup {}

    public static DietApi getInstance() { return INSTANCE; }

    public static Group hostAddGroup(String name, float defaultValue, Item... items) {
        Group g = new Group(name, defaultValue, Set.of(items));
        GROUPS.add(g);
        return g;
    }

    public IDietResult get(Player player, ItemStack stack) {
        Map<IDietGroup, Float> out = new LinkedHashMap<>();
        FoodProperties fp = stack.getFoodProperties(player);
        if (fp == null) return () -> out;
        List<Group> in = GROUPS.stream().filter(g -> g.items().contains(stack.m_41720_())).toList();
        for (Group g : in) out.put(g, fp.m_38744_() * 0.05F / in.size());
        return () -> out;
    }
}
