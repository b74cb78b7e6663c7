/*
 * Drives a recursive craft through each supported machine or processing step and checks that the
 * whole plan finishes. Each test first makes MID craftable from DUST and gives the player the
 * dust. It then registers a one-step recipe that consumes MID and places or builds the needed
 * block at NEAR. Finally it plans, presses Execute and ticks the game until the output arrives.
 * The helpers fix that order: mid before the recipe, the block before planning. craft requires
 * that no DUST or MID is left over. craftWithoutMachine requires the step's message to appear and
 * the one crafted MID to come back.
 */
package com.calvaria.craftflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvaria.craftflow.server.FarmingForBlockheadsIntegration;
import com.renyigesai.immortalers_delight.block.enchantal_cooler.EnchantalCoolerBlockEntity;
import com.renyigesai.immortalers_delight.recipe.EnchantalCoolerRecipe;
import dev.shadowsoffire.apotheosis.village.fletching.FletchingRecipe;
import java.util.function.BiFunction;
import net.blay09.mods.farmingforblockheads.api.IMarketEntry;
import net.blay09.mods.farmingforblockheads.block.entity.MarketBlockEntity;
import net.blay09.mods.farmingforblockheads.registry.MarketRegistry;
import net.minecraft.advancements.critereon.BlockPredicate;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.crafting.SmokingRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.block.BlastFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.SmokerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.confluence.terra_curio.recipe.WorkshopRecipe;
import org.junit.jupiter.api.Test;
import snownee.lychee.RecipeTypes;
import snownee.lychee.core.post.DropItem;
import snownee.lychee.interaction.BlockInteractingRecipe;
import snownee.lychee.item_inside.ItemInsideRecipe;
import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;
import vectorwing.farmersdelight.common.block.entity.CuttingBoardBlockEntity;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

/** Integrations I: each machine or processing step of a recursive craft started from the plan screen's Execute. */
class IntegrationsITest {
    /**
     * Position where most tests put their machine; smeltingSkipsANearerBlastFurnace puts a
     * competing block at (-2, 64, 0), the same distance from x = 0 on the other side.
     */
    static final BlockPos NEAR = new BlockPos(2, 64, 0);
    /**
     * Registered once under these ids when the class loads; the stonecutter, fletching table,
     * workshop, cauldron and anvil are plain Block instances with no block entity of their own.
     */
    static final Block FURNACE = TestGame.block("minecraft:furnace", new FurnaceBlock()),
            SMOKER = TestGame.block("minecraft:smoker", new SmokerBlock()),
            BLAST_FURNACE = TestGame.block("minecraft:blast_furnace", new BlastFurnaceBlock()),
            CAMPFIRE = TestGame.block("minecraft:campfire", new CampfireBlock()),
            STONECUTTER = TestGame.block("minecraft:stonecutter", new Block()),
            FLETCHING_TABLE = TestGame.block("minecraft:fletching_table", new Block()),
            WORKSHOP = TestGame.block("terra_curio:workshop", new Block()),
            CAULDRON = TestGame.block("minecraft:cauldron", new Block()),
            ANVIL = TestGame.block("minecraft:anvil", new Block());
    /**
     * KNIFE alone gets its own Item.Properties, so cuttingBoardCutsTheStepWithTheKnife has a value
     * to read back from the knife after one cut.
     */
    static final Item DUST = TestGame.item("h6:dust"), MID = TestGame.item("h6:mid"), OUT = TestGame.item("h6:out"),
            COAL = TestGame.item("minecraft:coal"), BOWL = TestGame.item("h6:bowl"),
            KNIFE = TestGame.item("h6:knife", new Item(new Item.Properties().m_41487_(1).m_41503_(100)));

    /**
     * JUnit makes a new instance for each test method, so each test gets its own game started with
     * these mod ids.
     */
    final TestGame game = TestGame.start("farmersdelight", "farmingforblockheads", "lychee", "immortalers_delight");


    /** mid is crafted from dust: the recursive part of every plan below; the player has the dust. */
    void mid(int dust) {
        // One DUST makes one MID, so mid(n) gives exactly enough for n MID, and craft's check that
        // DUST + MID is zero holds only if all of them were used.
        game.shapeless("h6:mid", new ItemStack(MID), DUST);
        game.give(DUST, dust);
    }

    /** Plans count of the recipe, presses Execute and ticks until expected of out is in the inventory (or a while passed). */
    void craft(String recipeId, int count, Item out, int expected) {
        // A null plan fails the test, with the collected messages as the failure text.
        assertNotNull(game.plan(recipeId, count), game.messages().toString());
        game.execute();
        // At most 3000 ticks, stopping early once expected is reached; the 5 extra ticks let a
        // late extra output arrive, so the equality check also catches too many, such as 2 where 1
        // was expected.
        for (int i = 0; i < 3000 && game.count(out) < expected; i++) game.tick();
        game.tick(5);
        assertEquals(expected, game.count(out), game.messages().toString());
        // Both at zero means the recursive step ran and the machine step consumed its product.
        assertEquals(0, game.count(DUST) + game.count(MID), game.messages().toString());
    }

    /** Plans and executes with the machine missing: its message arrives and the crafted mid comes back. */
    void craftWithoutMachine(String recipeId, String key) {
        assertNotNull(game.plan(recipeId, 1), game.messages().toString());
        game.execute();
        // The translated text with ": %s" removed is the message's fixed prefix, so the check
        // passes whatever machine name follows; cookingMachineMissing checks that name through the
        // suffix.
        String message = Component.m_237115_(key).getString().replace(": %s", "");
        assertTrue(game.messages().stream().anyMatch(m -> m.contains(message)), game.messages().toString());
        // The DUST still became a MID, and that MID is back in the inventory because the machine
        // step could not run.
        assertEquals(1, game.count(MID), game.messages().toString());
    }

    // ---- vanilla cooking machines

    void smelting() {
        // One MID, one coal as fuel and a 20-tick smelting recipe MID -> OUT; no furnace is
        // placed, so each caller decides what stands nearby.
        mid(1);
        game.give(COAL, 1);
        game.recipe(new SmeltingRecipe(new ResourceLocation("h6:smelt"), Ingredient.m_43929_(MID), new ItemStack(OUT), 20));
    }

    @Test
    void furnaceSmeltsTheStepWithFuel() {
        smelting();
        game.place(NEAR, FURNACE);
        craft("h6:smelt", 1, OUT, 1);
        // The coal was taken as fuel.
        assertEquals(0, game.count(COAL));
    }

    @Test
    void smeltingSkipsANearerBlastFurnace() {
        smelting();
        // A blast furnace is placed as well, and the craft must still finish, which it does
        // through the furnace at NEAR.
        game.place(new BlockPos(-2, 64, 0), BLAST_FURNACE);
        game.place(NEAR, FURNACE);
        craft("h6:smelt", 1, OUT, 1);
    }

    @Test
    void smokerSmokesTheStep() {
        mid(1);
        game.give(COAL, 1);
        game.recipe(new SmokingRecipe(new ResourceLocation("h6:smoke"), Ingredient.m_43929_(MID), new ItemStack(OUT), 20));
        game.place(NEAR, SMOKER);
        craft("h6:smoke", 1, OUT, 1);
    }

    @Test
    void campfireCooksTheStep() {
        mid(1);
        // No coal is given: the campfire step runs without fuel.
        game.recipe(new CampfireCookingRecipe(new ResourceLocation("h6:roast"), Ingredient.m_43929_(MID), new ItemStack(OUT), 20));
        game.place(NEAR, CAMPFIRE);
        craft("h6:roast", 1, OUT, 1);
    }

    @Test
    void cookingMachineMissing() {
        smelting();
        craftWithoutMachine("h6:smelt", "message.craftflow.cooking.machine_missing");
        // The message names the missing machine at its end, here Furnace for a smelting recipe.
        assertTrue(game.messages().stream().anyMatch(m -> m.endsWith(": Furnace")), game.messages().toString());
        // The fuel is not touched when no machine is found.
        assertEquals(1, game.count(COAL));
    }

    @Test
    void furnaceWithoutFuelGivesTheInputBack() {
        mid(1);
        game.recipe(new SmeltingRecipe(new ResourceLocation("h6:smelt"), Ingredient.m_43929_(MID), new ItemStack(OUT), 20));
        game.place(NEAR, FURNACE);
        // A furnace is present but there is no coal, so the step stops with the fuel message and
        // the MID comes back.
        craftWithoutMachine("h6:smelt", "message.craftflow.cooking.fuel_missing");
        // The furnace block entity is read as a Container afterwards, to check the MID was not
        // left inside it.
        assertTrue(((net.minecraft.world.Container) game.level.m_7702_(NEAR)).m_7983_());
    }

    @Test
    void farmersCookingPotCooksTheStepOverAFire() {
        // Two MID for the recipe's two ingredients; the bowl is the recipe's container item and
        // must be in the inventory.
        mid(2);
        game.give(BOWL, 1);
        game.recipe(new CookingPotRecipe(new ResourceLocation("farmersdelight:h6_stew"), new ItemStack(OUT), new ItemStack(BOWL), 20,
                Ingredient.m_43929_(MID), Ingredient.m_43929_(MID)));
        // The campfire goes one block under the pot, at NEAR offset down by one, as the heat
        // source.
        game.place(NEAR.m_7918_(0, -1, 0), CAMPFIRE);
        // machine places a block at NEAR whose block entity is built by the given constructor.
        game.machine(NEAR, CookingPotBlockEntity::new);
        craft("farmersdelight:h6_stew", 1, OUT, 1);
        // The bowl was consumed along with the ingredients.
        assertEquals(0, game.count(BOWL));
    }

    // ---- processing: stonecutter, fletching, Lychee, workshop

    @Test
    void stonecutterCutsTheStep() {
        mid(1);
        // Each cut yields 2 OUT, so a planned count of 2 needs one MID and one cut.
        game.recipe(new StonecutterRecipe(new ResourceLocation("h6:cut"), Ingredient.m_43929_(MID), new ItemStack(OUT, 2)));
        game.place(NEAR, STONECUTTER);
        craft("h6:cut", 2, OUT, 2);
    }

    @Test
    void stonecutterMissing() {
        mid(1);
        game.recipe(new StonecutterRecipe(new ResourceLocation("h6:cut"), Ingredient.m_43929_(MID), new ItemStack(OUT, 2)));
        // No stonecutter is placed, so the processing step reports the missing machine.
        craftWithoutMachine("h6:cut", "message.craftflow.processing.machine_missing");
    }

    @Test
    void fletchingTableFletchesTheStep() {
        mid(1);
        Item feather = TestGame.item("h6:feather"), flint = TestGame.item("h6:flint");
        game.give(feather, 1);
        game.give(flint, 1);
        // Three ingredients (flint, MID, feather) give 4 OUT, so the planned count of 4 is one
        // craft.
        game.recipe(new FletchingRecipe(new ResourceLocation("h6:fletch"), new ItemStack(OUT, 4),
                Ingredient.m_43929_(flint), Ingredient.m_43929_(MID), Ingredient.m_43929_(feather)));
        game.place(NEAR, FLETCHING_TABLE);
        craft("h6:fletch", 4, OUT, 4);
        // The extra ingredients were spent together with the MID.
        assertEquals(0, game.count(feather) + game.count(flint));
    }

    @Test
    void lycheeItemInsideStepRunsBesideItsBlock() {
        mid(1);
        // Item-inside recipes are added straight to Lychee's own recipe list instead of through
        // game.recipe.
        RecipeTypes.ITEM_INSIDE.recipes().add(new ItemInsideRecipe(new ResourceLocation("h6:dip"), Ingredient.m_43929_(MID),
                new BlockPredicate(CAULDRON), new DropItem(new ItemStack(OUT))));
        game.place(NEAR, CAULDRON);
        assertNotNull(game.plan("h6:dip", 1));
        // The second plan step, after the MID step, is the Lychee step, which is shown under the
        // generic name Processing.
        assertEquals("Processing", game.planSteps().get(1).getExecutionName().getString());
        craft("h6:dip", 1, OUT, 1);
    }

    @Test
    void lycheeBlockInteractingStepRunsBesideItsBlock() {
        mid(1);
        // A block-interacting recipe that needs an anvil and drops one OUT.
        game.recipe(new BlockInteractingRecipe(new ResourceLocation("h6:hammer"), Ingredient.m_43929_(MID),
                new BlockPredicate(ANVIL), new DropItem(new ItemStack(OUT))));
        game.place(NEAR, ANVIL);
        craft("h6:hammer", 1, OUT, 1);
    }

    @Test
    void lycheeBlockMissing() {
        mid(1);
        game.recipe(new BlockInteractingRecipe(new ResourceLocation("h6:hammer"), Ingredient.m_43929_(MID),
                new BlockPredicate(ANVIL), new DropItem(new ItemStack(OUT))));
        // Same recipe with no anvil placed, so the step reports the missing machine.
        craftWithoutMachine("h6:hammer", "message.craftflow.processing.machine_missing");
    }

    @Test
    void terraCurioWorkshopStepRunsBesideAWorkshop() {
        // Three MID for the workshop recipe's three ingredients.
        mid(3);
        game.recipe(new WorkshopRecipe(new ResourceLocation("terra_curio:h6_charm"), new ItemStack(OUT),
                Ingredient.m_43929_(MID), Ingredient.m_43929_(MID), Ingredient.m_43929_(MID)));
        game.place(NEAR, WORKSHOP);
        craft("terra_curio:h6_charm", 1, OUT, 1);
    }

    // ---- Farmer's Delight cutting board, Farming for Blockheads market, enchantal cooler

    @Test
    void cuttingBoardCutsTheStepWithTheKnife() {
        mid(1);
        // The knife is the tool ingredient and stays in the inventory.
        game.give(KNIFE, 1);
        game.recipe(new CuttingBoardRecipe(new ResourceLocation("farmersdelight:h6_slices"), Ingredient.m_43929_(MID),
                Ingredient.m_43929_(KNIFE), new ItemStack(OUT, 3)));
        game.machine(NEAR, CuttingBoardBlockEntity::new);
        // One cut gives 3 OUT, so a count of 3 is one cut.
        craft("farmersdelight:h6_slices", 3, OUT, 3);
        // The knife is looked up in the player's inventory after the craft; orElseThrow fails the
        // test if it is gone.
        ItemStack knife = game.player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(KNIFE)).findFirst().orElseThrow();
        // The value read from the knife is 1 after a single cut.
        assertEquals(1, knife.m_41773_());
    }

    @Test
    void marketEntryIsBoughtAtANearbyMarket() {
        mid(1);
        // Coins are crafted two at a time from MID, making coins the recursive step between MID
        // and the market purchase.
        game.shapeless("h6:coin", new ItemStack(TestGame.item("h6:coin"), 2), MID);
        // The market entry sells one OUT for two coins; its plan id comes from
        // FarmingForBlockheadsIntegration.id(entry).
        IMarketEntry entry = MarketRegistry.addEntry(new ItemStack(OUT), new ItemStack(TestGame.item("h6:coin"), 2));
        game.machine(NEAR, MarketBlockEntity::new);
        craft(FarmingForBlockheadsIntegration.id(entry).toString(), 1, OUT, 1);
        // Both coins were spent on the purchase.
        assertEquals(0, game.count(TestGame.item("h6:coin")));
    }

    @Test
    void enchantalCoolerCoolsTheStep() {
        // Two MID for the cooler's two ingredients plus the bowl as container item; no heat source
        // is placed, unlike the cooking pot.
        mid(2);
        game.give(BOWL, 1);
        game.recipe(new EnchantalCoolerRecipe(new ResourceLocation("immortalers_delight:h6_ice_cream"), new ItemStack(OUT),
                new ItemStack(BOWL), Ingredient.m_43929_(MID), Ingredient.m_43929_(MID)));
        game.machine(NEAR, EnchantalCoolerBlockEntity::new);
        craft("immortalers_delight:h6_ice_cream", 1, OUT, 1);
        assertEquals(0, game.count(BOWL));
    }
}
