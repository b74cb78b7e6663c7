// Stand-in for Minecraft's block state Property: only what CraftFlow calls.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final T defaultValue;

    protected Property(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String m_61708_() { return name; }
    public T defaultValue() { return defaultValue; }
    @Override public String toString() { return name; }
}
