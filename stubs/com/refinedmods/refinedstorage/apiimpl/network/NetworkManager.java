// Stand-in for Refined Storage's NetworkManager: networks by controller position.
package com.refinedmods.refinedstorage.apiimpl.network;

import com.refinedmods.refinedstorage.api.network.INetwork;
import com.refinedmods.refinedstorage.api.network.INetworkManager;
import net.minecraft.core.BlockPos;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkManager implements INetworkManager {
    private final Map<BlockPos, INetwork> networks = new ConcurrentHashMap<>();

    @Override public INetwork getNetwork(BlockPos pos) { return networks.get(pos); }
    @Override public void setNetwork(BlockPos pos, INetwork network) { networks.put(pos.m_7949_(), network); }
}
