// Stand-in for Refined Storage's GridNetworkNode: a grid connected to one network, with a 3x3 crafting matrix.
package com.refinedmods.refinedstorage.apiimpl.network.node;

import com.refinedmods.refinedstorage.api.network.INetwork;
import com.refinedmods.refinedstorage.api.network.grid.IGrid;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;

public class GridNetworkNode implements IGrid {
    private final SimpleContainer matrix = new SimpleContainer(9);
    private final INetwork network;

    public GridNetworkNode(INetwork network) { this.network = network; }

    @Override public INetwork getNetwork() { return network; }
    @Override public Container getCraftingMatrix() { return matrix; }
}
