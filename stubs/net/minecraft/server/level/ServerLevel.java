// Stand-in for Minecraft's ServerLevel: a level of the in-process server.
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

public class ServerLevel extends Level {
    /** Chunks within this many chunks of a player stay loaded. */
    public static final int VIEW_DISTANCE = 8;
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public RecipeManager m_7465_() { return server.m_129894_(); }
    @Override public RegistryAccess m_9598_() { return server.m_206579_(); }
    @Override public MinecraftServer m_7654_() { return server; }
    public ServerChunkCache m_7726_() { return chunkSource; }

    /** A chunk is loaded when a player is near it or a ticket forces it. */
    @Override public boolean m_46805_(BlockPos pos) {
        // The game checks whether its chunk cache holds the chunk; this counts a chunk within
        // VIEW_DISTANCE of a player in this level, by larger axis gap, or under a live ticket.
        ChunkPos chunk = new ChunkPos(pos);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ChunkPos at = new ChunkPos(player.m_20183_());
            if (player.m_9236_() == this && Math.max(Math.abs(at.f_45578_ - chunk.f_45578_), Math.abs(at.f_45579_ - chunk.f_45579_)) <= VIEW_DISTANCE) return true;
        }
        return chunkSource.hostIsForced(chunk);
    }

    @Nullable public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean load) {
        if (load || m_46805_(new BlockPos(x << 4, 0, z << 4))) return chunkSource.hostGetChunk(x, z, true);
        return null;
    }
}
