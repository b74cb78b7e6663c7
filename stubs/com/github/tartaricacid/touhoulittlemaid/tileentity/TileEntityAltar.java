// Stand-in for Touhou Little Maid's TileEntityAltar: only what CraftFlow calls. Every block of an altar has one;
// the one that renders is the altar's anchor, the ones that take items are its pedestals (one slot each).
package com.github.tartaricacid.touhoulittlemaid.tileentity;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemStackHandler;

public class TileEntityAltar extends BlockEntity {
    public final ItemStackHandler handler = new ItemStackHandler(1);
    private boolean render;
    private boolean canPlaceItem;
    private PosListData blockPosList = new PosListData(List.of());
    private PosListData canPlaceItemPosList = new PosListData(List.of());

    public TileEntityAltar(BlockPos pos, BlockState state) { super(null, pos, state); }

    /** (host) What forming the altar structure stores in each of its blocks. */
    public void setForgeData(boolean render, boolean canPlaceItem, List<BlockPos> blockPosList, List<BlockPos> canPlaceItemPosList) {
        this.render = render;
        this.canPlaceItem = canPlaceItem;
        this.blockPosList = new PosListData(blockPosList);
        this.canPlaceItemPosList = new PosListData(canPlaceItemPosList);
        m_6596_();
    }

    public boolean isRender() { return render; }
    public boolean isCanPlaceItem() { return canPlaceItem; }
    public PosListData getBlockPosList() { return blockPosList; }
    public PosListData getCanPlaceItemPosList() { return canPlaceItemPosList; }
    public void refresh() { m_6596_(); }
}
