// Stand-in for Minecraft's BlockState: a block and its property values.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();

    public BlockState(Block block, Property<?>... properties) {
        this.block = block;
        for (Property<?> property : properties) values.put(property, property.defaultValue());
    }

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values.putAll(values);
    }

    public Block m_60734_() { return block; }
    public Block getBlock() { return block; }
    public boolean m_60713_(Block other) { return block == other; }
    public boolean is(Block other) { return m_60713_(other); }
    public boolean m_60795_() { return block == net.minecraft.world.level.block.Blocks.f_50016_; }
    public Collection<Property<?>> m_61147_() { return values.keySet(); }
    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }
    /** getFluidState: a liquid block's state holds fluid, any other none. */
    public net.minecraft.world.level.material.FluidState m_60819_() { return new net.minecraft.world.level.material.FluidState(!(block instanceof net.minecraft.world.level.block.LiquidBlock)); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot get property " + property + " of " + block);
        return (T) values.get(property);
    }
    public <T extends Comparable<T>> T getValue(Property<T> property) { return m_61143_(property); }

    /**
     * Only the property's presence is checked here; Minecraft also throws when the value is not
     * one the property allows.
     */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " of " + block);
        BlockState changed = new BlockState(block, values);
        changed.values.put(property, value);
        return changed;
    }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) { return m_61124_(property, value); }

    /**
     * Compares by block and values because each change builds a new object; Minecraft shares one
     * state per combination and compares by identity.
     */
    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }
    @Override public String toString() { return block + values.toString(); }
}
