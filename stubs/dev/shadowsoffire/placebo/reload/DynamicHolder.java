// Stand-in for Placebo's DynamicHolder: only what CraftFlow calls.
package dev.shadowsoffire.placebo.reload;

import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

public final class DynamicHolder<T> {
    private final ResourceLocation id;
    private final Function<ResourceLocation, T> lookup;

    public DynamicHolder(ResourceLocation id, Function<ResourceLocation, T> lookup) {
        this.id = id;
        this.lookup = lookup;
    }

    public ResourceLocation getId() {
        return id;
    }

    @Nullable
    public T get() {
        return lookup.apply(id);
    }

    public boolean isBound() {
        return get() != null;
    }
}
