// Stand-in for Minecraft's BooleanProperty: only what CraftFlow calls.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) { super(name, false); }
    public static BooleanProperty m_61465_(String name) { return new BooleanProperty(name); }
}
