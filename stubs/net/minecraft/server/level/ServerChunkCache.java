// Stand-in for Minecraft's ServerChunkCache: region tickets (with their type's timeout) and the chunks loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerChunkCache {
    private record Ticket(TicketType<?> type, ChunkPos pos, int radius, Object key, long created) {}

    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();
    private final Map<ChunkPos, ChunkAccess> loaded = new ConcurrentHashMap<>();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    public synchronized <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T key) {
        m_8438_(type, pos, radius, key);
        tickets.add(new Ticket(type, pos, radius, key, level.m_46467_()));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> void m_8438_(TicketType<T> type, ChunkPos pos, int radius, T key) {
        tickets.removeIf(t -> t.type == type && t.pos.equals(pos) && t.radius == radius
                && type.comparator().compare((T) t.key, key) == 0);
    }

    /** The chunk, loading it when {@code load} (real game: generating it if needed); null when unloaded and not asked to load. */
    public ChunkAccess hostGetChunk(int x, int z, boolean load) {
        ChunkPos pos = new ChunkPos(x, z);
        return load ? loaded.computeIfAbsent(pos, ChunkAccess::new) : loaded.get(pos);
    }

    /** (host) Whether a live ticket keeps this chunk loaded. */
    public synchronized boolean hostIsForced(ChunkPos pos) {
        long now = level.m_46467_();
        tickets.removeIf(t -> t.type.m_9473_() > 0 && now - t.created >= t.type.m_9473_());
        for (Ticket t : tickets) {
            if (Math.max(Math.abs(t.pos.f_45578_ - pos.f_45578_), Math.abs(t.pos.f_45579_ - pos.f_45579_)) <= t.radius) return true;
        }
        return false;
    }
}
