// Stand-in for Minecraft's AbstractFurnaceBlock: a block with a lit state that places a furnace block entity.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public abstract class AbstractFurnaceBlock extends Block implements EntityBlock {
    public static final BooleanProperty f_48684_ = BooleanProperty.m_61465_("lit");

    protected AbstractFurnaceBlock() { super(f_48684_); }
}
