// Stand-in for Fluffy Fur's BlockEntityUpdate: only what CraftFlow calls.
package mod.maxbogomol.fluffy_fur.common.network;

import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityUpdate {
    /** Marks the block entity changed and sends its block update (the in-process client shares the level). */
    public static void packet(BlockEntity be) {
        be.m_6596_();
        if (be.m_58904_() != null) be.m_58904_().m_7260_(be.m_58899_(), be.m_58900_(), be.m_58900_(), 3);
    }
}
