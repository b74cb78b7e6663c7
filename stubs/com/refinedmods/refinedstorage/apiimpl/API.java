// Stand-in for Refined Storage's API singleton: only what CraftFlow calls (one network manager per level).
package com.refinedmods.refinedstorage.apiimpl;

import com.refinedmods.refinedstorage.api.network.INetworkManager;
import com.refinedmods.refinedstorage.apiimpl.network.NetworkManager;
import net.minecraft.server.level.ServerLevel;

import java.util.Map;
import java.util.WeakHashMap;

public class API {
    private static final API INSTANCE = new API();
    private final Map<ServerLevel, INetworkManager> managers = new WeakHashMap<>();

    public static API instance() { return INSTANCE; }

    public synchronized INetworkManager getNetworkManager(ServerLevel level) {
        return managers.computeIfAbsent(level, l -> new NetworkManager());
    }
}
