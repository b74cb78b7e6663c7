// Stand-in for Lodestone's LodestoneBlockEntityInventory: only what CraftFlow calls.
package team.lodestar.lodestone.systems.blockentity;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.ItemStackHandler;

/** A block entity's item handler; updateData tells the block entity its contents changed. */
public class LodestoneBlockEntityInventory extends ItemStackHandler {
    @Nullable private final BlockEntity owner;

    public LodestoneBlockEntityInventory(@Nullable BlockEntity owner, int slots) {
        super(slots);
        this.owner = owner;
    }

    public void updateData() {
        if (owner != null) owner.m_6596_();
    }

    public boolean isEmpty() {
        for (int i = 0; i < getSlots(); i++) {
            if (!getStackInSlot(i).m_41619_()) return false;
        }
        return true;
    }
}
