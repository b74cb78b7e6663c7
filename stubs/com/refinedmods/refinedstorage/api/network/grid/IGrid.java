// Stand-in for Refined Storage's IGrid: only what CraftFlow calls.
package com.refinedmods.refinedstorage.api.network.grid;

import com.refinedmods.refinedstorage.api.network.INetwork;
import net.minecraft.world.Container;

public interface IGrid {
    INetwork getNetwork();
    Container getCraftingMatrix();
    /** A grid works while it is connected to a network. */
    default boolean isGridActive() { return getNetwork() != null; }
}
