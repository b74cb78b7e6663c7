// Stand-in for Minecraft's LocalPlayer: the in-process client's player, seeing its server player's inventory and chat.
package net.minecraft.client.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ServerPlayer linked;
    /** The open menu under its mapped name, which some client code reads; kept equal to f_36096_. */
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu;

    /** (host) the client's player for the given server player. */
    public LocalPlayer(ServerPlayer linked, net.minecraft.client.multiplayer.ClientLevel level) {
        super(level, linked.m_36316_().getName());
        this.linked = linked;
        this.uuid = linked.m_20148_();
        // Shares the server player's inventory, food and abilities objects, where Minecraft's
        // client keeps separate copies.
        this.inventory = linked.m_150109_();
        this.enderChest = linked.m_36327_();
        this.foodData = linked.m_36324_();
        this.abilities = linked.m_150110_();
        this.messages = linked.hostMessages();
        hostSync();
    }

    /** (host) the server player whose packets this client sends and receives. */
    public ServerPlayer hostServerPlayer() { return linked; }

    /** (host) what the server last sent: position, open menu, effects. */
    public void hostSync() {
        m_6034_(linked.m_20185_(), linked.m_20186_(), linked.m_20189_());
        f_36096_ = linked.f_36096_;
        containerMenu = f_36096_;
        m_20260_(linked.m_6144_());
    }

    @Override public boolean m_21023_(net.minecraft.world.effect.MobEffect effect) { return linked.m_21023_(effect); }
}
