// Stand-in for TACZ's RecipeFilter: only what CraftFlow calls. An empty whitelist allows every recipe.
package com.tacz.guns.resource.filter;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class RecipeFilter {
    private final Set<ResourceLocation> whitelist;
    private final Set<ResourceLocation> blacklist;

    public RecipeFilter(Set<ResourceLocation> whitelist, Set<ResourceLocation> blacklist) {
        this.whitelist = whitelist;
        this.blacklist = blacklist;
    }

    public boolean contains(ResourceLocation recipeId) {
        return (whitelist.isEmpty() || whitelist.contains(recipeId)) && !blacklist.contains(recipeId);
    }
}
