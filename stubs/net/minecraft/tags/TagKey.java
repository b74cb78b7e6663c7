// Stand-in for Minecraft's TagKey: a tag id and (host) its members.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();
    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /**
     * Returns a new object on each call, while Minecraft interns keys so that equal ones are one
     * instance; here equals and hashCode on registry and location stand in for that identity.
     */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** (host) the data pack's tag contents: these values are members of the tag. */
    @SafeVarargs
    public static <T> void hostBind(TagKey<T> tag, T... values) {
        MEMBERS.computeIfAbsent(tag, k -> ConcurrentHashMap.newKeySet()).addAll(java.util.Arrays.asList(values));
    }

    public boolean m_203656_(T value) { return MEMBERS.getOrDefault(this, Set.of()).contains(value); }
    @SuppressWarnings("unchecked")
    public Iterable<T> hostMembers() { return (Iterable<T>) (Iterable<?>) MEMBERS.getOrDefault(this, Set.of()); }
    public ResourceLocation location() { return location; }

    @Override public boolean equals(Object o) { return o instanceof TagKey<?> t && t.registry.equals(registry) && t.location.equals(location); }
    @Override public int hashCode() { return registry.hashCode() * 31 + location.hashCode(); }
    @Override public String toString() { return "TagKey[" + location + "]"; }
}
