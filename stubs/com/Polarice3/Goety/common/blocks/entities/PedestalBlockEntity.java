// Stand-in for Goety's PedestalBlockEntity: only what CraftFlow calls.
package com.Polarice3.Goety.common.blocks.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

/** A pedestal holding one stack. */
public class PedestalBlockEntity extends BlockEntity {
    protected final ItemStackHandler handler = new ItemStackHandler(1);
    public final LazyOptional<ItemStackHandler> itemStackHandler = LazyOptional.of(() -> handler);

    public PedestalBlockEntity(BlockPos pos, BlockState state) {
        // The block entity type handed to the superclass is null in this stub, and the dark altar
        // inherits that null, unlike Goety's pedestal and altar, which pass their own registered
        // types.
        super(null, pos, state);
    }
}
