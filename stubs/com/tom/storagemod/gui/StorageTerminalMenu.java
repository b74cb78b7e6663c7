// Stand-in for Tom's Simple Storage's StorageTerminalMenu: only what CraftFlow calls.
package com.tom.storagemod.gui;

import com.tom.storagemod.tile.StorageTerminalBlockEntity;
import com.tom.storagemod.util.StoredItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StorageTerminalMenu extends AbstractContainerMenu {
    public enum SlotAction { PULL_ONE }

    private final StorageTerminalBlockEntity terminal;
    private final Player player;
    public List<StoredItemStack> itemList = new ArrayList<>();

    public StorageTerminalMenu(int id, Player player, StorageTerminalBlockEntity terminal) {
        // Null menu type here, unlike the mod, which passes its registered type.
        super(null, id);
        this.player = player;
        this.terminal = terminal;
        m_38946_();
    }

    public StorageTerminalBlockEntity getTerminal() { return terminal; }

    /** Refreshes the item list the client sees from the terminal. */
    @Override public void m_38946_() {
        List<StoredItemStack> list = new ArrayList<>();
        for (Map.Entry<StoredItemStack, Long> e : terminal.getStacks().entrySet()) list.add(new StoredItemStack(e.getKey().getStack(), e.getValue()));
        itemList = list;
    }

    public void onInteract(StoredItemStack clicked, SlotAction action, boolean pullOne) {
        if (action == SlotAction.PULL_ONE) {
            StoredItemStack pulled = terminal.pullStack(clicked, 1);
            if (pulled != null && !player.m_150109_().m_36054_(pulled.getActualStack())) terminal.pushStack(pulled.getActualStack());
        }
        m_38946_();
    }

    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
    @Override public boolean m_6875_(Player player) { return terminal.canInteractWith(player); }
}
