/*
 * Process-wide lookup from one external mod's recipe wrapper objects to their recipe ids, filled
 * by put and read by get.
 */
package com.calvaria.craftflow.client;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public final class TouhouMaidAltarRecipeIds {
    private static final String WRAPPER_CLASS = "com.github.tartaricacid.touhoulittlemaid.compat.jei.altar.AltarRecipeWrapper";
    /**
     * Weak keys let an entry vanish once its wrapper is otherwise unreachable, and the
     * synchronized wrapper serializes access across threads.
     */
    private static final Map<Object, ResourceLocation> IDS = Collections.synchronizedMap(new WeakHashMap<>());

    private TouhouMaidAltarRecipeIds() {}

    public static void put(Object wrapper, ResourceLocation id) {
        IDS.put(wrapper, id);
    }

    public static boolean isWrapper(Object recipe) {
        // Exact class-name match, so null and subclasses are rejected.
        return recipe != null && recipe.getClass().getName().equals(WRAPPER_CLASS);
    }

    @Nullable
    public static ResourceLocation get(Object recipe) {
        // Returns null when no id was stored.
        return IDS.get(recipe);
    }
}
