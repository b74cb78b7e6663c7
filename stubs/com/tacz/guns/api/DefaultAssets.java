// Stand-in for TACZ's DefaultAssets: only what CraftFlow calls.
package com.tacz.guns.api;

import net.minecraft.resources.ResourceLocation;

public final class DefaultAssets {
    public static final ResourceLocation DEFAULT_BLOCK_ID = new ResourceLocation("tacz", "gun_smith_table");

    private DefaultAssets() {}
}
