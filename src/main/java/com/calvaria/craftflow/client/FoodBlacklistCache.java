/*
 * Holds two client-side static snapshots: a set of blacklisted food IDs and a list of food IDs in
 * storage. Setters replace each with a copy of the given collection, and getters return fresh
 * copies, so callers cannot change the held state through either. clear empties both in place.
 */
package com.calvaria.craftflow.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Client-side cache for the food blacklist and the foods available in storage.
 */
public class FoodBlacklistCache {
    private static Set<ResourceLocation> blacklist = new HashSet<>();
    private static List<ResourceLocation> rsFoods = new ArrayList<>();

    public static void setBlacklist(Set<ResourceLocation> ids) {
        blacklist = new HashSet<>(ids);
    }

    public static Set<ResourceLocation> getBlacklist() {
        return new HashSet<>(blacklist);
    }

    public static void setRsFoods(List<ResourceLocation> foods) {
        rsFoods = new ArrayList<>(foods);
    }

    public static List<ResourceLocation> getRsFoods() {
        return new ArrayList<>(rsFoods);
    }

    public static void clear() {
        blacklist.clear();
        rsFoods.clear();
    }
}
