// Stand-in for Minecraft's MinecraftServer: levels, players, a task queue and (host) ticking.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.annotation.Nullable;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final RecipeManager recipeManager = new RecipeManager();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Commands commands;
    private int tickCount;

    /** (host) a server with an overworld. */
    public MinecraftServer() { hostAddLevel(Level.f_46428_); }

    /** (host) adds a dimension. */
    public ServerLevel hostAddLevel(ResourceKey<Level> dimension) {
        ServerLevel level = new ServerLevel(this, dimension);
        levels.put(dimension, level);
        return level;
    }
    /** (host) removes a dimension, as when its mod is gone. */
    public void hostRemoveLevel(ResourceKey<Level> dimension) { levels.remove(dimension); }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    @Nullable public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public PlayerList m_6846_() { return playerList; }
    public RecipeManager m_129894_() { return recipeManager; }
    public RegistryAccess m_206579_() { return registryAccess; }
    public int m_129921_() { return tickCount; }
    public Commands m_129892_() {
        if (commands == null) commands = new Commands();
        return commands;
    }

    /** Runs the task on the server thread: queued, and run at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** (host) a player joins: Forge fires PlayerLoggedInEvent. */
    public void hostLogin(ServerPlayer player) {
        playerList.m_11314_().add(player);
        player.m_284548_().hostEntities().add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** (host) a player leaves: Forge fires PlayerLoggedOutEvent before the player is removed. */
    public void hostLogout(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.m_11314_().remove(player);
        player.m_146870_();
    }

    /** (host) one server tick: queued tasks, tick-start listeners, every level, tick-end listeners. */
    public void hostTick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : levels.values()) level.hostTick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        tickCount++;
    }
}
