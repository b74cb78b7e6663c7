// Stand-in for Wishing Fountain's WFEntity: only what CraftFlow calls (by reflection). Every block of the
// fountain has one; each knows the positions of the whole fountain, and the parts that take items hold one slot.
package io.github.poisonsheep.wishingfountain.tileentity;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemStackHandler;

public class WFEntity extends BlockEntity {
    public final ItemStackHandler handler = new ItemStackHandler(1);
    private boolean canPlaceItem;
    private PosList blockPosList = new PosList(List.of());

    public WFEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    /** (host) What building the fountain stores in each of its blocks. */
    public void setStructure(boolean canPlaceItem, List<BlockPos> positions) {
        this.canPlaceItem = canPlaceItem;
        this.blockPosList = new PosList(positions);
        m_6596_();
    }

    public PosList getBlockPosList() { return blockPosList; }
    public Boolean isCanPlaceItem() { return canPlaceItem; }
    public void refresh() { m_6596_(); }

    public static class PosList {
        private final List<BlockPos> data;
        public PosList(List<BlockPos> data) { this.data = List.copyOf(data); }
        public List<BlockPos> getData() { return data; }
    }
}
