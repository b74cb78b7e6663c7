// Stand-in for Goety's SoulCandlestickBlockEntity: only what CraftFlow calls.
package com.Polarice3.Goety.common.blocks.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Stores souls that a nearby necro brazier burns. */
public class SoulCandlestickBlockEntity extends BlockEntity {
    private int souls;

    public SoulCandlestickBlockEntity(BlockPos pos, BlockState state) {
        // Type null here; Goety's is registered.
        super(null, pos, state);
    }

    public int getSouls() { return souls; }

    public void setSouls(int souls) {
        this.souls = Math.max(0, souls);
        m_6596_();
    }
}
