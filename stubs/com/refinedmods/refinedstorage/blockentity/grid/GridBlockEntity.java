// Stand-in for Refined Storage's GridBlockEntity: only what CraftFlow calls.
package com.refinedmods.refinedstorage.blockentity.grid;

import com.refinedmods.refinedstorage.api.network.INetwork;
import com.refinedmods.refinedstorage.apiimpl.network.node.GridNetworkNode;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GridBlockEntity extends BlockEntity {
    private final GridNetworkNode node;

    /**
     * In Refined Storage the grid joins a network through its connections; this stub takes the
     * network as a constructor argument instead.
     */
    public GridBlockEntity(BlockPos pos, BlockState state, INetwork network) {
        super(null, pos, state);
        this.node = new GridNetworkNode(network);
    }

    public GridNetworkNode getNode() { return node; }
}
