/*
 * Runs the quantity → plan → Execute path against storage mods. It uses a Refined Storage Network,
 * reached through an open grid menu or a wireless grid in a Curios slot bound by coordinates, and
 * Tom's storage terminals, open or reached through a wireless terminal bound by coordinates. Two
 * iron become two plates and then one gear, so each test checks the iron left in storage and where
 * the gear landed. That shows whether the plan screen's destination toggle sent output to storage
 * or to the inventory. The items and terminal block are static; game and net are fresh per test
 * instance.
 */
package com.calvaria.craftflow;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvaria.craftflow.client.BlueButtonPositions;
import com.calvaria.craftflow.client.gui.CraftingPlanScreen;
import com.refinedmods.refinedstorage.api.util.Action;
import com.refinedmods.refinedstorage.apiimpl.API;
import com.refinedmods.refinedstorage.apiimpl.network.Network;
import com.refinedmods.refinedstorage.apiimpl.network.node.GridNetworkNode;
import com.refinedmods.refinedstorage.container.GridContainerMenu;
import com.refinedmods.refinedstorage.item.WirelessGridItem;
import com.tom.storagemod.block.StorageTerminalBlock;
import com.tom.storagemod.gui.StorageTerminalMenu;
import com.tom.storagemod.item.WirelessTerminalItem;
import com.tom.storagemod.tile.StorageTerminalBlockEntity;
import com.tom.storagemod.util.StoredItemStack;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;

/** Crafting from Refined Storage networks and Tom's Simple Storage terminals, open or reached wirelessly. */
class StorageNetworkTest {
    /**
     * One iron makes a plate and two plates make a gear, so one gear costs exactly two iron.
     */
    static final Item IRON = TestGame.item("storage_test:iron"), PLATE = TestGame.item("storage_test:plate"),
            GEAR = TestGame.item("storage_test:gear");
    static final StorageTerminalBlock TERMINAL = TestGame.block("toms_storage:ts.storage_terminal", new StorageTerminalBlock());

    final TestGame game = TestGame.start("refinedstorage", "toms_storage", "curios");
    final Network net = new Network();

    StorageNetworkTest() {
        game.shapeless("storage_test:plate", new ItemStack(PLATE), IRON);
        game.shapeless("storage_test:gear", new ItemStack(GEAR), PLATE, PLATE);
    }

    /**
     * A simulated extraction of up to 1000 reports how many of the item the network holds without
     * removing any.
     */
    int inNet(Item item) { return net.extractItem(new ItemStack(item), 1000, Action.SIMULATE).m_41613_(); }

    static int inTerminal(StorageTerminalBlockEntity terminal, Item item) {
        // Stacks are keyed by StoredItemStack; an item the terminal never held has no entry and
        // counts as 0.
        Long count = terminal.getStacks().get(new StoredItemStack(new ItemStack(item)));
        return count == null ? 0 : count.intValue();
    }

    /**
     * Places the terminal, takes the block entity created at that position and pushes the given
     * iron into it.
     */
    StorageTerminalBlockEntity terminalWithIron(BlockPos pos, int iron) {
        game.place(pos, TERMINAL);
        StorageTerminalBlockEntity terminal = (StorageTerminalBlockEntity) game.level.m_7702_(pos);
        terminal.pushStack(new ItemStack(IRON, iron));
        return terminal;
    }

    /** Quantity screen with storage crafting on → plan screen; optionally flips the output to the inventory; Execute. */
    static void craftFromStorage(TestGame game, String recipeId, int count, boolean outputToStorage) {
        // The true flag turns storage crafting on. The wait ends on either the plan screen or any
        // chat message; a fresh player starts with none.
        game.openQuantityScreen(recipeId, true);
        game.type(Integer.toString(count));
        game.clickKey("gui.craftflow.quantity.generate");
        game.tickUntil(() -> game.mc.f_91080_ instanceof CraftingPlanScreen || !game.messages().isEmpty());
        assertTrue(game.mc.f_91080_ instanceof CraftingPlanScreen, "no plan: " + game.messages());
        // Output goes to storage unless the storage destination label is clicked, which switches
        // it to the inventory.
        if (!outputToStorage) game.clickKey("gui.craftflow.plan.destination.storage");
        game.execute();
    }

    @Test
    void craftsFromOpenGridAndOutputsIntoTheNetwork() {
        net.insertItem(new ItemStack(IRON), 2, Action.PERFORM);
        game.player.hostOpenMenu(new GridContainerMenu(new GridNetworkNode(net), 1));

        craftFromStorage(game, "storage_test:gear", 1, true);

        assertEquals(0, inNet(IRON));
        assertEquals(1, inNet(GEAR));
        assertEquals(0, game.count(GEAR));
    }

    @Test
    void craftsFromWirelessGridInCuriosSlotIntoInventory() {
        // Registers net at (40, 64, 40) in this level, so the wireless grid's Node coordinates and
        // overworld dimension tag resolve to it.
        API.instance().getNetworkManager(game.level).setNetwork(new BlockPos(40, 64, 40), net);
        net.insertItem(new ItemStack(IRON), 2, Action.PERFORM);
        ItemStack grid = new ItemStack(TestGame.item("refinedstorage:wireless_grid", new WirelessGridItem()));
        CompoundTag tag = grid.m_41784_();
        tag.m_128405_("NodeX", 40);
        tag.m_128405_("NodeY", 64);
        tag.m_128405_("NodeZ", 40);
        tag.m_128359_("Dimension", "minecraft:overworld");
        // The grid lies only in a Curios slot, not in the main inventory, so the craft must find
        // it there.
        CuriosApi.hostSlots(game.player, "curio", 1).setStackInSlot(0, grid);

        craftFromStorage(game, "storage_test:gear", 1, false);

        assertEquals(0, inNet(IRON));
        assertEquals(0, inNet(GEAR));
        assertEquals(1, game.count(GEAR));
    }

    @Test
    void craftsFromOpenTomsTerminalIntoIt() {
        StorageTerminalBlockEntity terminal = terminalWithIron(new BlockPos(2, 64, 0), 2);
        game.player.hostOpenMenu(new StorageTerminalMenu(1, game.player, terminal));

        // What the JEI "+" button decides: the plain storage terminal, too, means remote storage.
        game.tick();
        // Run after a tick so the client has the terminal menu open when the cache is built.
        BlueButtonPositions.updateCache(game.mc);
        assertTrue(BlueButtonPositions.shouldUseRemoteStorage());
        craftFromStorage(game, "storage_test:gear", 1, true);

        assertEquals(0, inTerminal(terminal, IRON));
        assertEquals(1, inTerminal(terminal, GEAR));
        assertEquals(0, game.count(GEAR));
    }

    @Test
    void craftsThroughBoundTomsWirelessTerminalIntoInventory() {
        StorageTerminalBlockEntity terminal = terminalWithIron(new BlockPos(-3, 64, 5), 2);
        ItemStack wireless = new ItemStack(TestGame.item("toms_storage:ts.wireless_terminal", new WirelessTerminalItem()));
        CompoundTag tag = wireless.m_41784_();
        // The bind coordinates match the terminal placed at (-3, 64, 5); the wireless terminal
        // itself goes into the main inventory.
        tag.m_128405_("BindX", -3);
        tag.m_128405_("BindY", 64);
        tag.m_128405_("BindZ", 5);
        tag.m_128359_("BindDim", "minecraft:overworld");
        game.player.m_150109_().m_36054_(wireless);

        craftFromStorage(game, "storage_test:gear", 1, false);

        assertEquals(0, inTerminal(terminal, IRON));
        assertEquals(1, game.count(GEAR));
    }

    /** Two iron in an open Tom's terminal make one gear: MAX must not count the terminal twice. */
    @Test
    void maxCountsTerminalItemsOnce() {
        StorageTerminalBlockEntity terminal = terminalWithIron(new BlockPos(2, 64, 0), 2);
        game.player.hostOpenMenu(new StorageTerminalMenu(1, game.player, terminal));

        game.openQuantityScreen("storage_test:gear", true);
        game.click("MAX");
        EditBox box = (EditBox) game.mc.f_91080_.m_7222_();
        assertNotNull(box);
        // Polls by drawing frames until the MAX label is drawn, then expects "1". Two iron counted
        // once make one gear; counted twice they would make 2.
        game.tickUntil(() -> game.render().hostText.contains("MAX"));
        assertEquals("1", box.m_94155_());
    }

    @Test
    void logoutWithRefinedStorageRunsTheGridHandlerCleanly() {
        // No grid or terminal is open; logout with Refined Storage loaded must still complete
        // without an exception.
        assertDoesNotThrow(() -> game.server.hostLogout(game.player));
    }
}
