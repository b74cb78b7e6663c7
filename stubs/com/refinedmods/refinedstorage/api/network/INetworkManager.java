// Stand-in for Refined Storage's INetworkManager: only what CraftFlow calls (+ setNetwork, as a controller does when placed).
package com.refinedmods.refinedstorage.api.network;

import net.minecraft.core.BlockPos;

public interface INetworkManager {
    INetwork getNetwork(BlockPos pos);
    void setNetwork(BlockPos pos, INetwork network);
}
