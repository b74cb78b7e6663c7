/*
 * Checks crafting against a Beyond Dimensions net when Refined Storage is absent. The net starts
 * with two iron; a plate takes one iron and a gear takes two plates, so one gear uses up all the
 * iron. Afterwards the gear must sit in the net rather than the inventory, and the net terminal
 * menu must be open. The held stick and the terminal in slot 9 must also stay where they were.
 */
package com.calvaria.craftflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvaria.craftflow.client.BlueButtonPositions;
import com.wintercogs.beyonddimensions.api.dimensionnet.DimensionsNet;
import com.wintercogs.beyonddimensions.api.storage.UnifiedStorage;
import com.wintercogs.beyonddimensions.api.storage.key.impl.ItemStackKey;
import com.wintercogs.beyonddimensions.common.item.NetTerminalItem;
import com.wintercogs.beyonddimensions.common.menu.NetTerminalMenu;

import org.junit.jupiter.api.Test;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Crafting from a Beyond Dimensions net (no Refined Storage): the result goes into the net and its terminal reopens. */
class BeyondStorageTest {
    static final Item IRON = TestGame.item("beyond_test:iron"), PLATE = TestGame.item("beyond_test:plate"),
            GEAR = TestGame.item("beyond_test:gear"), STICK = TestGame.item("beyond_test:stick");
    static final Item TERMINAL = TestGame.item("beyonddimensions:net_terminal", new NetTerminalItem());

    final TestGame game = TestGame.start("beyonddimensions");

    static long stored(UnifiedStorage storage, Item item) {
        // The count is read as the amount the storage reports for an extract of up to
        // Long.MAX_VALUE of that item, with both flags set to true.
        return storage.extract(new ItemStackKey(new ItemStack(item)), Long.MAX_VALUE, true, true).amount();
    }

    @Test
    void craftsFromNetIntoItAndReopensTheNetTerminal() {
        game.shapeless("beyond_test:plate", new ItemStack(PLATE), IRON);
        game.shapeless("beyond_test:gear", new ItemStack(GEAR), PLATE, PLATE);
        UnifiedStorage storage = new DimensionsNet(game.player.m_20148_()).getUnifiedStorage();
        storage.insert(new ItemStackKey(new ItemStack(IRON)), 2, false);
        game.give(STICK, 1);
        // The terminal is placed in slot 9 by hand, and the last assertion checks it is still
        // there after the craft.
        game.player.m_150109_().m_6836_(9, new ItemStack(TERMINAL));

        // What the JEI "+" button decides: Beyond Dimensions without Refined Storage means remote storage.
        BlueButtonPositions.updateCache(game.mc);
        assertTrue(BlueButtonPositions.shouldUseRemoteStorage());
        StorageNetworkTest.craftFromStorage(game, "beyond_test:gear", 1, true);

        assertEquals(0, stored(storage, IRON));
        assertEquals(1, stored(storage, GEAR));
        assertEquals(0, game.count(GEAR));
        assertInstanceOf(NetTerminalMenu.class, game.player.f_36096_);
        assertEquals(STICK, game.player.m_21205_().m_41720_());
        assertEquals(TERMINAL, game.player.m_150109_().m_8020_(9).m_41720_());
    }
}
