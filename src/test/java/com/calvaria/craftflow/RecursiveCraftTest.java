/*
 * Drives the mod end to end through TestGame. Each test gets a fresh server, player and in-process
 * client, registers the oak log → planks → sticks / crafting table chain, and fills the inventory.
 * It then walks the quantity screen, the plan screen and the Execute button. Assertions read the
 * plan's steps by reflection, the chat messages, inventory counts, backpack slots and item
 * entities on the ground. Planning and execution finish on later ticks, so every check waits
 * through plan, execute or tickUntil rather than a fixed tick count.
 */
package com.calvaria.craftflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.calvaria.craftflow.client.gui.CraftQuantityScreen;
import com.calvaria.craftflow.client.gui.CraftingPlanScreen;
import com.calvaria.craftflow.crafting.CraftingStep;
import com.calvaria.craftflow.network.CraftingContextPayload;
import com.calvaria.craftflow.network.MaxCraftableRequestPayload;
import com.calvaria.craftflow.network.PseudoCraftNetwork;
import com.calvaria.craftflow.server.SpecialRecipePluginRegistry;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.items.ItemStackHandler;
import org.junit.jupiter.api.Test;

/** The core job: a recipe crafted recursively from what the player has, from the quantity screen to the inventory. */
class RecursiveCraftTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own player and
     * world. The mod itself is constructed only on the first start call in the JVM, which also
     * fixes the loaded-mod list to "jei".
     */
    private final TestGame game = TestGame.start("jei");
    /**
     * item returns the already registered Item when the id exists, so later test instances reuse
     * the same Item objects instead of registering duplicates.
     */
    private final Item log = TestGame.item("minecraft:oak_log");
    private final Item planks = TestGame.item("minecraft:oak_planks");
    private final Item stick = TestGame.item("minecraft:stick");
    private final Item table = TestGame.item("minecraft:crafting_table");

    /**
     * Base chain: one log makes 4 planks, a 1×2 column of planks makes 4 sticks, and a 2×2 square
     * of planks makes one crafting table. Each instance adds these to its own server's recipes.
     */
    RecursiveCraftTest() {
        game.shapeless("minecraft:oak_planks", new ItemStack(planks, 4), log);
        game.shaped("minecraft:stick", new ItemStack(stick, 4), 1, 2, planks, planks);
        game.shaped("minecraft:crafting_table", new ItemStack(table), 2, 2, planks, planks, planks, planks);
    }

    @Test
    void modLoadRegistersConfigAndChannel() throws Exception {
        // Read from the working directory; the file must already exist with the integrations
        // section and the cooking switch once the mod has been constructed.
        String config = Files.readString(Path.of("config", "craftflow.toml"));
        assertTrue(config.contains("[integrations]") && config.contains("cooking = true"), config);
        // Pins the channel name, protocol string and two message ids: id 4 must carry the
        // max-craftable request and id 6 the crafting context.
        assertEquals(new ResourceLocation("craftflow", "pseudo_craft"), PseudoCraftNetwork.CHANNEL.hostName());
        assertEquals("6", PseudoCraftNetwork.CHANNEL.hostProtocol());
        assertEquals(MaxCraftableRequestPayload.class, PseudoCraftNetwork.CHANNEL.hostMessageType(4));
        assertEquals(CraftingContextPayload.class, PseudoCraftNetwork.CHANNEL.hostMessageType(6));
    }

    @Test
    void previewShowsStepsWithRepeatCounts() {
        Item chest = TestGame.item("minecraft:chest");
        // The null centre cell is blank, so one chest takes eight planks.
        game.shaped("minecraft:chest", new ItemStack(chest), 3, 3, planks, planks, planks, planks, null, planks, planks, planks, planks);
        game.give(log, 3);
        // Eight planks need two runs of the planks recipe (2 × 4 = 8, using 2 of the 3 logs) and
        // then one chest craft. Steps must come out in that order, with repeat counts [2, 1].
        game.plan("minecraft:chest", 1);

        List<CraftingStep> steps = game.planSteps();
        assertEquals(List.of(new ResourceLocation("minecraft:oak_planks"), new ResourceLocation("minecraft:chest")),
                steps.stream().map(CraftingStep::getRecipeId).toList());
        assertEquals(List.of(2, 1), steps.stream().map(CraftingStep::getRepeatCount).toList());
    }

    @Test
    void tooFewMaterialsNamesWhatIsMissingAndGoesBack() {
        // One log yields only 4 planks, but two crafting tables need 2 × 4 = 8. Planning fails and
        // plan returns null, the screen field is null again, and the first chat message names the
        // missing Oak Planks.
        game.give(log, 1);
        assertNull(game.plan("minecraft:crafting_table", 2));

        assertNull(game.mc.f_91080_);
        String message = game.messages().get(0);
        assertTrue(message.contains("Missing") && message.contains("Oak Planks"), message);
    }

    @Test
    void variantSwitchReplansWithTheChosenRecipe() {
        Item birch = TestGame.item("minecraft:birch_log");
        // A second recipe for the same planks output under a different id gives the planner a
        // variant to switch to.
        game.shapeless("minecraft:oak_planks_from_birch", new ItemStack(planks, 4), birch);
        game.give(log, 1);
        game.give(birch, 1);
        game.plan("minecraft:stick", 4);
        CraftingPlanScreen first = (CraftingPlanScreen) game.mc.f_91080_;
        ResourceLocation chosen = game.planSteps().get(0).getRecipeId();

        // The ">" label cycles the variant for the first step. The wait compares screen identity
        // with first, because replanning opens a new CraftingPlanScreen rather than changing the
        // old one.
        game.click(">");
        game.tickUntil(() -> game.mc.f_91080_ != first && game.mc.f_91080_ instanceof CraftingPlanScreen);

        ResourceLocation replanned = game.planSteps().get(0).getRecipeId();
        // Both variant ids have paths starting with "oak_planks", so this checks that the first
        // step switched to the other variant.
        assertTrue(!replanned.equals(chosen) && replanned.m_135815_().startsWith("oak_planks"), replanned.toString());
    }

    @Test
    void maxButtonFillsTheCountTheServerComputed() {
        // Five logs make 20 planks, enough for 20 / 4 = 5 tables. MAX sends the request to the
        // server, and the box only changes from its starting "1" once the reply arrives.
        game.give(log, 5);
        CraftQuantityScreen screen = game.openQuantityScreen("minecraft:crafting_table", false);
        EditBox box = (EditBox) screen.m_7222_();
        game.click("MAX");
        game.tickUntil(() -> !box.m_94155_().equals("1"));
        assertEquals("5", box.m_94155_());
    }

    @Test
    void executeCraftsFromInventoryAndBackpackKeepingRemainders() {
        // Unstackable milk whose properties carry Items.f_42446_; after the craft the test expects
        // exactly one of that item in the inventory.
        Item milk = TestGame.item("minecraft:milk_bucket", new Item(new Item.Properties().m_41487_(1).m_41495_(Items.f_42446_)));
        Item sugar = TestGame.item("minecraft:sugar");
        Item cake = TestGame.item("minecraft:cake");
        game.shapeless("minecraft:cake", new ItemStack(cake), milk, sugar, planks);
        // The only log sits in the backpack's handler, so the planks step must take it from the
        // backpack item rather than from the main inventory.
        ItemStackHandler backpackSlots = new ItemStackHandler(4);
        backpackSlots.setStackInSlot(0, new ItemStack(log, 1));
        Item backpack = TestGame.backpack("craftflow_test:backpack", backpackSlots);
        game.give(backpack, 1);
        game.give(milk, 1);
        game.give(sugar, 1);

        game.plan("minecraft:cake", 1);
        game.execute();

        // One log makes 4 planks, and the cake uses one, leaving 3. Milk and sugar are consumed,
        // the backpack slot is emptied, and completion is reported in chat.
        assertEquals(1, game.count(cake));
        assertEquals(1, game.count(Items.f_42446_));
        assertEquals(3, game.count(planks));
        assertTrue(backpackSlots.getStackInSlot(0).m_41619_());
        assertEquals(0, game.count(milk) + game.count(sugar));
        assertTrue(game.messages().contains("[CraftFlow] Crafting completed"), game.messages().toString());
    }

    @Test
    void outputThatOnlyPartlyFitsTheInventoryDropsTheRest() {
        // The pouch holds exactly the 2 planks one stick craft needs, so no log is touched.
        ItemStackHandler backpackSlots = new ItemStackHandler(1);
        backpackSlots.setStackInSlot(0, new ItemStack(planks, 2));
        game.give(TestGame.backpack("craftflow_test:pouch", backpackSlots), 1);
        // Thirty-four stacks of 64 logs, the pouch and the 62 sticks fill all 36 main slots.
        for (int i = 1; i < 35; i++) game.give(log, 64);
        game.give(stick, 62);

        // Four sticks come out, but the 62-stick stack takes only 2 (to reach 64). The other 2
        // must be dropped as item entities.
        game.plan("minecraft:stick", 4);
        game.execute();

        assertEquals(64, game.count(stick));
        assertEquals(2, game.level.hostEntities().stream().filter(e -> e instanceof ItemEntity item && item.m_32055_().m_150930_(stick))
                .mapToInt(e -> ((ItemEntity) e).m_32055_().m_41613_()).sum(), "the two sticks that did not fit lie on the ground");
    }

    @Test
    void materialGoneBeforeExecuteAbortsAndReturnsTakenItems() {
        // The log takes main slot 0 and the stick slot 1. Clearing slot 1 after planning removes
        // the stick the plan counted on.
        game.give(log, 1);
        game.give(stick, 1);
        Item ladder = TestGame.item("minecraft:ladder");
        game.shapeless("minecraft:ladder", new ItemStack(ladder), planks, stick);
        game.plan("minecraft:ladder", 1);
        game.player.m_150109_().f_35974_.set(1, ItemStack.f_41583_);

        game.execute();

        assertTrue(game.messages().stream().anyMatch(m -> m.contains("Material missing")), game.messages().toString());
        assertEquals(0, game.count(ladder));
        // Whether or not the log was already cut, the total must equal 4 planks' worth: either 1
        // log and 0 planks, or 0 logs and 4 returned planks.
        assertEquals(4, game.count(planks) + 4 * game.count(log));
    }

    @Test
    void logoutDuringACraftGivesTheTakenItemsBack() {
        // 256 planks make exactly 512 sticks: 128 crafts of 2 planks → 4 sticks. One tick after
        // Execute only part of them are used.
        for (int i = 0; i < 4; i++) game.give(planks, 64);
        game.plan("minecraft:stick", 512);
        game.clickKey("gui.craftflow.plan.execute");
        game.tick(1);
        assertTrue(game.count(planks) < 256 && game.count(planks) > 0, "craft should be under way: " + game.count(planks));

        game.server.hostLogout(game.player);

        // Each plank is worth 2 sticks, so 2 × planks + sticks stays 512 only if every taken plank
        // came back or ended up as sticks.
        assertEquals(512, 2 * game.count(planks) + game.count(stick));
    }

    @Test
    void pluginRecognisesASpecialRecipeFromTheFirstCall() {
        Item stone = TestGame.item("minecraft:stone");
        // A stonecutter recipe checked without any earlier registry call: the first isSpecial call
        // must already return true.
        StonecutterRecipe cut = new StonecutterRecipe(new ResourceLocation("minecraft:stone_slab"), Ingredient.m_43929_(stone), new ItemStack(stone));
        assertTrue(SpecialRecipePluginRegistry.isSpecial(cut, game.level));
    }

    @Test
    void tagReloadAndLevelUnloadRebuildTheRecipeIndex() {
        // Two dust are enough for the one part each call needs. The two calls use different part
        // names, so each starts from recipes the index has never seen.
        Item dust = TestGame.item("craftflow_test:dust");
        game.give(dust, 2);
        assertIndexRebuiltBy(new TagsUpdatedEvent(), "gem", dust);
        assertIndexRebuiltBy(new LevelEvent.Unload(game.level), "shard", dust);
    }

    /** A target whose only missing input gains a recipe: the planner sees it only once the event resets its index. */
    private void assertIndexRebuiltBy(net.minecraftforge.eventbus.api.Event event, String input, Item dust) {
        // The first plan fails because the part has no recipe. The second still fails after the
        // part's recipe is added, because the index built by the first call is reused. Only after
        // the posted event does planning find the dust → part → crown route. The final call passes
        // null to the client before the next call.
        Item part = TestGame.item("craftflow_test:" + input);
        Item target = TestGame.item("craftflow_test:" + input + "_crown");
        game.shapeless("craftflow_test:" + input + "_crown", new ItemStack(target), part);
        assertNull(game.plan("craftflow_test:" + input + "_crown", 1));
        game.shapeless("craftflow_test:" + input, new ItemStack(part), dust);
        assertNull(game.plan("craftflow_test:" + input + "_crown", 1));

        MinecraftForge.EVENT_BUS.post(event);
        assertInstanceOf(CraftingPlanScreen.class, game.plan("craftflow_test:" + input + "_crown", 1));
        game.mc.m_91152_(null);
    }
}
