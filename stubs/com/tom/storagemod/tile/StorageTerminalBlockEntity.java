// Stand-in for Tom's Simple Storage's StorageTerminalBlockEntity: a terminal over its connected inventory.
package com.tom.storagemod.tile;

import com.tom.storagemod.util.StoredItemStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemStackHandler;

import java.util.LinkedHashMap;
import java.util.Map;

public class StorageTerminalBlockEntity extends BlockEntity {
    /** The storage the terminal is connected to (real mod: inventories joined by connectors). */
    public final ItemStackHandler inventory = new ItemStackHandler(54);

    public StorageTerminalBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    public Map<StoredItemStack, Long> getStacks() {
        Map<StoredItemStack, Long> out = new LinkedHashMap<>();
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack s = inventory.getStackInSlot(i);
            if (!s.m_41619_()) out.merge(new StoredItemStack(s, 0), (long) s.m_41613_(), Long::sum);
        }
        out.forEach(StoredItemStack::grow);
        return out;
    }

    public StoredItemStack pullStack(StoredItemStack wanted, long max) {
        long pulled = 0;
        for (int i = 0; i < inventory.getSlots() && pulled < max; i++) {
            ItemStack s = inventory.getStackInSlot(i);
            if (s.m_41619_() || !ItemStack.m_150942_(s, wanted.getStack())) continue;
            pulled += inventory.extractItem(i, (int) Math.min(max - pulled, s.m_41613_()), false).m_41613_();
        }
        return pulled == 0 ? null : new StoredItemStack(wanted.getStack(), pulled);
    }

    public ItemStack pushStack(ItemStack stack) {
        ItemStack rest = stack;
        for (int i = 0; i < inventory.getSlots() && !rest.m_41619_(); i++) rest = inventory.insertItem(i, rest, false);
        return rest;
    }

    public boolean canInteractWith(Player player) {
        // Checks only that this entity is still in place; the mod also limits how far the player
        // may be.
        return m_58904_() != null && m_58904_().m_7702_(m_58899_()) == this;
    }
}
