// Stand-in for Minecraft's Registry: only what CraftFlow calls. One map of id -> value, both ways.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/**
 * Maps ids to values in registration order and values back to ids by identity; a repeated id
 * replaces the old value, which Minecraft's registries refuse.
 */
public class Registry<T> implements Iterable<T> {
    protected final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    protected final Map<T, ResourceLocation> byValue = new java.util.IdentityHashMap<>();

    public <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public <V extends T> V register(String id, V value) { return register(new ResourceLocation(id), value); }

    public ResourceLocation m_7981_(T value) { return byValue.get(value); }
    public T m_7745_(ResourceLocation id) { return byId.get(id); }

    public java.util.Set<ResourceLocation> m_6566_() { return byId.keySet(); }
    public ResourceLocation getKey(T value) { return m_7981_(value); }
    public T getValue(ResourceLocation id) { return m_7745_(id); }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public java.util.Collection<T> getValues() { return byId.values(); }

    @Override public java.util.Iterator<T> iterator() { return byId.values().iterator(); }
}
