// Stand-in for Minecraft's TicketType: only what CraftFlow calls.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    /** Ticks a ticket of this type lives when not renewed; 0 = until removed. */
    public long m_9473_() { return timeout; }
    Comparator<T> comparator() { return comparator; }
    @Override public String toString() { return name; }
}
