// Stand-in for TACZ's CommonBlockIndex: only what CraftFlow calls.
package com.tacz.guns.resource.index;

import com.tacz.guns.resource.filter.RecipeFilter;

public class CommonBlockIndex {
    private final RecipeFilter filter;

    public CommonBlockIndex(RecipeFilter filter) {
        this.filter = filter;
    }

    public RecipeFilter getFilter() {
        return filter;
    }
}
