// Stand-in for Forbidden Arcanus's HephaestusForgeBlock: found by name; block-state properties `activated` and `tier`.
package com.stal111.forbidden_arcanus.common.block;

import com.stal111.forbidden_arcanus.common.block.entity.forge.HephaestusForgeBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class HephaestusForgeBlock extends Block implements EntityBlock {
    public static final BooleanProperty ACTIVATED = BooleanProperty.m_61465_("activated");
    public static final Property<Integer> TIER = new Property<>("tier", 1) {};

    /**
     * Hands the state properties to the constructor, whereas a Minecraft block declares them by
     * overriding createBlockStateDefinition.
     */
    public HephaestusForgeBlock() { super(ACTIVATED, TIER); }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new HephaestusForgeBlockEntity(pos, state); }
}
