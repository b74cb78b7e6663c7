/*
 * Exercises binding furnaces to a wireless terminal the player carries, in a TestGame built fresh
 * for each test that knows one ore-to-ingot smelting recipe. Each test binds through sneakClick,
 * which posts a right-click event on the Forge bus. It then checks the newest chat line via
 * last(), the bindings read back from the stack with WirelessMachineBinding.readBindings, the
 * level's forced chunks, the unbind command or the tooltip. smelt() plans and runs the recipe so a
 * bound machine is used, or its failure is reported in chat.
 */
package com.calvaria.craftflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.calvaria.craftflow.server.WirelessMachineBinding;
import com.refinedmods.refinedstorage.item.WirelessGridItem;
import com.wintercogs.beyonddimensions.common.item.NetTerminalItem;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** Binding machines to a wireless terminal: the sneak-click toggle, remote lookups, the unbind command, the tooltip. */
class MachineBindingTest {
    /**
     * Static, so each block is registered once for the whole class; the furnace takes the vanilla
     * furnace id, while STONE is a plain block that later replaces it to invalidate a binding.
     */
    static final Block FURNACE = TestGame.block("minecraft:furnace", new FurnaceBlock()),
            STONE = TestGame.block("binding_test:stone", new Block());
    /**
     * GRID is the terminal item whose stack holds the bindings; COAL takes the vanilla coal id so
     * the smelt has fuel.
     */
    static final Item ORE = TestGame.item("binding_test:ore"), INGOT = TestGame.item("binding_test:ingot"),
            COAL = TestGame.item("minecraft:coal"), GRID = TestGame.item("refinedstorage:wireless_grid", new WirelessGridItem());
    /**
     * NEAR sits beside the origin the player returns to; FAR is thousands of blocks off, so the
     * first test can check that a smelt there needs its chunk held by a ticket.
     */
    static final BlockPos NEAR = new BlockPos(2, 64, 0), FAR = new BlockPos(3000, 64, 3000);

    final TestGame game = TestGame.start();
    final ItemStack terminal = new ItemStack(GRID);

    /**
     * Runs before each test: the terminal goes into inventory index 0, the stack sneakClick uses,
     * and the recipe binding_test:smelt turns one ORE into one INGOT.
     */
    MachineBindingTest() {
        game.player.m_150109_().m_6836_(0, terminal);
        game.recipe(new SmeltingRecipe(new ResourceLocation("binding_test:smelt"), Ingredient.m_43929_(ORE), new ItemStack(INGOT), 20));
    }

    /** Sneak-right-click on the block with the held terminal, as the server's interaction handling fires it. */
    void sneakClick(BlockPos pos) {
        // The sneak flag is raised only around this one event, so later clicks and plans in the
        // same test are not taken as sneaking.
        game.player.m_20260_(true);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(game.player, InteractionHand.MAIN_HAND, pos));
        game.player.m_20260_(false);
    }

    /**
     * Stands the player centred on the block's x and 2.5 blocks along z, within reach, binds, then
     * moves back near the origin; for FAR that leaves the machine about 3000 blocks away, so any
     * later use is remote.
     */
    void bindFurnaceAt(BlockPos pos) {
        game.player.m_6034_(pos.m_123341_() + 0.5, 65, pos.m_123343_() + 2.5);
        game.place(pos, FURNACE);
        sneakClick(pos);
        game.player.m_6034_(0.5, 64, 0.5);
    }

    String last() { return game.messages().get(game.messages().size() - 1); }

    /**
     * Gives one ORE and one COAL and plans one run; the chat log is the assertion message, so a
     * failed plan shows its reason before execute() runs it.
     */
    void smelt() {
        game.give(ORE, 1);
        game.give(COAL, 1);
        assertNotNull(game.plan("binding_test:smelt", 1), game.messages().toString());
        game.execute();
    }

    /**
     * Depth-first: the component's own click event wins, else siblings are searched in order and
     * the first hit is returned; null when the whole tree has none.
     */
    static ClickEvent clickIn(Component message) {
        if (message.m_7383_().m_131182_() != null) return message.m_7383_().m_131182_();
        for (Component sibling : message.m_7360_()) {
            ClickEvent found = clickIn(sibling);
            if (found != null) return found;
        }
        return null;
    }

    /** The unbind link offered in chat after a binding failed to resolve. */
    ClickEvent unbindLink() {
        // reduce((a, b) -> b) keeps the last link found, so the newest message carrying a click
        // event is the one checked.
        ClickEvent link = game.player.hostMessages().stream().map(MachineBindingTest::clickIn)
                .filter(e -> e != null).reduce((a, b) -> b).orElse(null);
        assertNotNull(link, game.messages().toString());
        assertEquals(ClickEvent.Action.RUN_COMMAND, link.m_130622_());
        return link;
    }

    @Test
    void boundFarFurnaceSmeltsInItsTicketedChunk() {
        bindFurnaceAt(FAR);
        assertTrue(last().startsWith("[CraftFlow] Machine bound: "), last());
        assertTrue(last().endsWith("at [3000, 64, 3000] (1)"), last());
        // The level must report false for FAR before smelting starts; the ingot below then shows
        // the work happened in a chunk the binding keeps forced.
        assertFalse(game.level.m_46805_(FAR));

        smelt();
        // Ticks until one ingot appears, capped at 400 ticks so a smelt that never finishes ends
        // the loop and fails the next assertion instead of hanging.
        for (int i = 0; i < 400 && game.count(INGOT) < 1; i++) game.tick();

        assertEquals(1, game.count(INGOT), game.messages().toString());
        assertTrue(game.level.m_7726_().hostIsForced(new ChunkPos(FAR)));

        sneakClick(FAR);
        assertFalse(game.level.m_7726_().hostIsForced(new ChunkPos(FAR)), "unbinding the machine releases its chunk");
    }

    @Test
    void sneakClickingTheBoundMachineAgainUnbindsIt() {
        bindFurnaceAt(NEAR);
        sneakClick(NEAR);

        assertEquals("[CraftFlow] Binding removed: [2, 64, 0]", last());
        assertTrue(WirelessMachineBinding.readBindings(terminal).isEmpty());

        // A Beyond Dimensions terminal still holding the old single-binding key.
        ItemStack legacy = new ItemStack(TestGame.item("beyonddimensions:net_terminal", new NetTerminalItem()));
        // Binds NEAR again so the GRID terminal has an entry to copy into the legacy stack.
        bindFurnaceAt(NEAR);
        // Copies the first entry of the new binding list (NBT type 10, compound tags) into the
        // legacy stack under the older singular key.
        legacy.m_41784_().m_128365_("CraftFlowMachineBinding", terminal.m_41783_().m_128437_("CraftFlowMachineBindings", 10).m_128728_(0));
        game.player.m_150109_().m_6836_(0, legacy);
        sneakClick(NEAR);
        game.tick();
        assertTrue(WirelessMachineBinding.readBindings(legacy).isEmpty(), legacy.m_41783_().toString());
    }

    @Test
    void changedBlockOffersAnUnbindLinkThatRemovesTheBinding() {
        bindFurnaceAt(FAR);
        // Replacing the furnace with STONE keeps the binding but breaks what it points at, so the
        // smelt attempt reports the change in chat.
        game.place(FAR, STONE);
        smelt();
        assertTrue(game.messages().stream().anyMatch(m -> m.contains("Binding block changed: [3000, 64, 3000]")), game.messages().toString());

        game.server.m_129892_().hostRun(game.player, unbindLink().m_130623_());

        assertEquals("[CraftFlow] Binding removed invalid: [3000, 64, 3000]", last());
        assertTrue(WirelessMachineBinding.readBindings(terminal).isEmpty());
    }

    @Test
    void goneDimensionOffersTheUnbindLink() {
        // Adds a nether level, binds a furnace at NEAR there, then returns the player and removes
        // the level so the binding names a dimension that no longer exists.
        ServerLevel nether = game.server.hostAddLevel(Level.f_46429_);
        game.player.hostSetLevel(nether);
        nether.m_46597_(NEAR, FURNACE.m_49966_());
        sneakClick(NEAR);
        game.player.hostSetLevel(game.level);
        game.server.hostRemoveLevel(Level.f_46429_);

        smelt();

        assertTrue(game.messages().stream().anyMatch(m -> m.contains("Binding dimension unavailable: minecraft:the_nether")), game.messages().toString());
        assertEquals("/craftflow unbind \"minecraft:the_nether\" 2 64 0", unbindLink().m_130623_());
    }

    @Test
    void unbindCommandRemovesTheBindingFromEveryCarriedTerminal() {
        bindFurnaceAt(NEAR);
        // A copy of the bound terminal at another inventory index carries the same binding, so one
        // command must clear both.
        ItemStack second = terminal.m_41777_();
        game.player.m_150109_().m_6836_(5, second);

        game.server.m_129892_().hostRun(game.player, "/craftflow unbind \"minecraft:overworld\" 2 64 0");
        assertEquals("[CraftFlow] Binding removed invalid: [2, 64, 0]", last());
        assertTrue(WirelessMachineBinding.readBindings(terminal).isEmpty());
        assertTrue(WirelessMachineBinding.readBindings(second).isEmpty());

        game.server.m_129892_().hostRun(game.player, "/craftflow unbind \"minecraft:overworld\" 2 64 0");
        assertEquals("[CraftFlow] Binding not found", last());
    }

    @Test
    void ctrlTooltipListsTheBindings() {
        bindFurnaceAt(NEAR);
        List<Component> lines = new ArrayList<>();
        // The flag is static, so it is reset in finally; a failed post cannot leave it set for
        // later tests.
        Screen.hostControlDown = true;
        try {
            MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(terminal, game.mc.f_91074_, lines));
        } finally {
            Screen.hostControlDown = false;
        }

        // A header with the count, then one line per binding: block name, the dimension as its raw
        // key string, and the position.
        assertEquals(List.of("Bound machines: 1", "- " + FURNACE.m_49954_().getString() + "  dimension.minecraft.overworld [2, 64, 0]"),
                lines.stream().map(Component::getString).toList());
    }
}
