// Stand-in for Goety's CursedCageBlockEntity: only what CraftFlow calls.
package com.Polarice3.Goety.common.blocks.entities;

import javax.annotation.Nullable;

import com.Polarice3.Goety.common.items.SoulTransferItem;
import com.Polarice3.Goety.utils.SEHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Holds a soul transfer item; its souls are the soul energy of the item's owner. */
public class CursedCageBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.f_41583_;

    public CursedCageBlockEntity(BlockPos pos, BlockState state) {
        // The block entity type handed to the superclass is null in this stub, unlike Goety's
        // cursed cage, which passes its own registered type.
        super(null, pos, state);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack item) {
        this.item = item;
        m_6596_();
    }

    public int getSouls() {
        ServerPlayer owner = owner();
        return owner == null ? 0 : SEHelper.getSESouls(owner);
    }

    public boolean decreaseSouls(int souls) {
        ServerPlayer owner = owner();
        return owner != null && SEHelper.decreaseSESouls(owner, souls);
    }

    @Nullable
    private ServerPlayer owner() {
        if (!(item.m_41720_() instanceof SoulTransferItem) || !item.m_41782_() || !item.m_41783_().m_128403_("owner")
                || m_58904_() == null || m_58904_().m_7654_() == null) return null;
        return m_58904_().m_7654_().m_6846_().m_11259_(item.m_41783_().m_128342_("owner"));
    }
}
