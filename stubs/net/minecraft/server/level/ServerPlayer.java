// Stand-in for Minecraft's ServerPlayer: a player on the in-process server.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;

    /** (host) a player named {@code name} standing in {@code level}. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() { return (ServerLevel) level; }
    public ServerLevel serverLevel() { return m_284548_(); }

    /** (host) the player opens a menu (a storage terminal, a grid): Forge fires PlayerContainerEvent.Open. */
    public void hostOpenMenu(AbstractContainerMenu menu) {
        f_36096_ = menu;
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Open(this, menu));
    }

}
