// Stand-in for Beyond Dimensions' DimensionsNet: a net owned by a player, holding one unified storage.
package com.wintercogs.beyonddimensions.api.dimensionnet;

import com.wintercogs.beyonddimensions.api.storage.UnifiedStorage;
import net.minecraft.world.entity.player.Player;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DimensionsNet {
    private static final List<DimensionsNet> NETS = new CopyOnWriteArrayList<>();
    private final UUID owner;
    private final UnifiedStorage storage = new UnifiedStorage();

    /** Creates the net and makes it its owner's primary net (real mod: created by the net controller item). */
    public DimensionsNet(UUID owner) {
        this.owner = owner;
        NETS.removeIf(net -> net.owner.equals(owner));
        NETS.add(this);
    }

    public static DimensionsNet getPrimaryNetFromPlayer(Player player) {
        for (DimensionsNet net : NETS) if (net.owner.equals(player.m_20148_())) return net;
        return null;
    }

    public UnifiedStorage getUnifiedStorage() { return storage; }
}
