// Stand-in for Touhou Little Maid's altar position list: only what CraftFlow calls.
package com.github.tartaricacid.touhoulittlemaid.tileentity;

import java.util.List;
import net.minecraft.core.BlockPos;

public class PosListData {
    private final List<BlockPos> data;

    public PosListData(List<BlockPos> data) { this.data = List.copyOf(data); }

    public List<BlockPos> getData() { return data; }
}
