// Stand-in for Minecraft's Holder: only what CraftFlow reaches (value(), by reflection on Forbidden Arcanus's enhancer list).
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {}
}
