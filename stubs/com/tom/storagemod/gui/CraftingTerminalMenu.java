// Stand-in for Tom's Simple Storage's CraftingTerminalMenu: only what CraftFlow calls.
package com.tom.storagemod.gui;

import com.tom.storagemod.tile.StorageTerminalBlockEntity;
import net.minecraft.world.entity.player.Player;

public class CraftingTerminalMenu extends StorageTerminalMenu {
    public CraftingTerminalMenu(int id, Player player, StorageTerminalBlockEntity terminal) { super(id, player, terminal); }
}
