/*
 * Tests that executing a plan drives Malum, Goety and Eidolon machines as steps of a recursive
 * craft. Each test registers the machine recipes plus a shapeless step that turns the machine's
 * output into FINAL. It then places the machine and any helper blocks around NEAR, gives the
 * player the inputs, and calls craft, which plans FINAL, presses Execute and ticks until FINAL
 * arrives. The checks confirm that inputs are used up and that side effects show up: souls spent,
 * water drained, remainders returned, a tool handed back. Refusal tests instead check that a
 * message arrives and every input stays in the inventory.
 */
package com.calvaria.craftflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.blocks.entities.CursedCageBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.CursedInfuserBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.NecroBrazierBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.SoulCandlestickBlockEntity;
import com.Polarice3.Goety.common.crafting.BrazierRecipe;
import com.Polarice3.Goety.common.crafting.CursedInfuserRecipes;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.Polarice3.Goety.common.items.SoulTransferItem;
import com.Polarice3.Goety.common.research.Research;
import com.Polarice3.Goety.common.research.ResearchList;
import com.Polarice3.Goety.common.ritual.RitualRequirements;
import com.Polarice3.Goety.utils.SEHelper;
import com.sammy.malum.common.block.curiosities.runic_workbench.RunicWorkbenchBlockEntity;
import com.sammy.malum.common.block.curiosities.spirit_altar.SpiritAltarBlockEntity;
import com.sammy.malum.common.block.curiosities.spirit_crucible.SpiritCrucibleCoreBlockEntity;
import com.sammy.malum.common.block.curiosities.weeping_well.VoidConduitBlockEntity;
import com.sammy.malum.common.recipe.FavorOfTheVoidRecipe;
import com.sammy.malum.common.recipe.RunicWorkbenchRecipe;
import com.sammy.malum.common.recipe.SpiritFocusingRecipe;
import com.sammy.malum.common.recipe.SpiritInfusionRecipe;
import com.sammy.malum.core.systems.recipe.SpiritWithCount;
import elucent.eidolon.common.tile.CrucibleTileEntity;
import elucent.eidolon.recipe.CrucibleRecipe;
import elucent.eidolon.recipe.WorktableRecipe;
import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import team.lodestar.lodestone.systems.recipe.IngredientWithCount;

/** Integrations III (Malum, Goety, Eidolon): each machine step of a recursive craft started from the plan screen's Execute. */
class IntegrationsIIITest {
    /**
     * Every machine sits here or at a fixed offset from it: below it, or two blocks away on x or
     * z.
     */
    static final BlockPos NEAR = new BlockPos(2, 64, 0);
    /**
     * Puts every test item in the "i8" namespace, so names below stay short.
     */
    static Item item(String name) { return TestGame.item("i8:" + name); }
    /**
     * OIL is built with properties that name FLASK, and the worktable test expects exactly one
     * FLASK after OIL is spent. FLASK is therefore declared before OIL in this initializer. TOOL
     * also gets custom properties, and the crucible test reads its state back.
     */
    static final Item SPIRIT = item("wicked_spirit"), GOLD = item("gold_bit"), STICK = item("stick"), INFUSED = item("infused_gold"),
            TOOL = TestGame.item("i8:focus_tool", new Item(new Item.Properties().m_41503_(10))),
            FOCUSED = item("focused_gem"), DIRT = item("dirty_shard"), CLEAN = item("clean_shard"), SLAB = item("slab"),
            RUNE_DUST = item("rune_dust"), RUNE = item("rune"), BONE = item("bone"), SKULL = item("skull"), CANDLE = item("candle"),
            RELIC = item("relic"), ASHES = item("ash_seed"), EMBER = item("ember"), ASH = item("ash"), FLESH = item("flesh"),
            CURSED = item("cursed_flesh"), HERB = item("herb"), SALT = item("salt"), ROOT = item("root"), BREW = item("brew"),
            BASIL = item("basil"), PLANK = item("plank"), INK = item("ink"), FLASK = item("flask"),
            OIL = TestGame.item("i8:oil", new Item(new Item.Properties().m_41495_(FLASK))), TOME = item("tome"),
            FINAL = item("final");
    /**
     * darkAltar puts one of these, tagged with the player as owner, into the cursed cage under the
     * altar.
     */
    static final Item SOUL_TRANSFER = TestGame.item("goety:soul_transfer", new SoulTransferItem(new Item.Properties()));
    /**
     * The worktable is a plain block with no block entity, so its test places it with game.place
     * instead of game.machine.
     */
    static final Block WORKTABLE = TestGame.block("eidolon:worktable", new Block()), PILLAR = TestGame.block("i8:dark_pillar", new Block());
    /**
     * Registered once when the class loads. The ritual recipe names it only by the string
     * "i8:forbidden", so both must match.
     */
    static final Research FORBIDDEN = ResearchList.registerResearch(new Research("i8:forbidden"));

    /**
     * JUnit creates a new instance for each test, so each test gets its own game and its own
     * registered recipes, while the static items above are shared.
     */
    final TestGame game = TestGame.start("malum", "goety", "eidolon");


    static ResourceLocation id(String id) { return new ResourceLocation(id); }
    static Ingredient of(Item item) { return Ingredient.m_43929_(item); }

    /** The job's machine step feeds a plain crafting step: out → FINAL. */
    static String finalRecipe(Item out) {
        // Builds the FINAL step's id from out's registry key, so finals and craft agree on one id
        // per machine output.
        return "i8:final_from_" + ForgeRegistries.ITEMS.getKey(out).m_135815_();
    }

    void finals(Item... outs) {
        // Each output gets its own one-ingredient recipe that yields a single FINAL, which makes
        // the machine step the only nontrivial part of each plan.
        for (Item out : outs) game.shapeless(finalRecipe(out), new ItemStack(FINAL), out);
    }

    /** Plans FINAL from out, presses Execute and ticks until FINAL is in the inventory. */
    void craft(Item out) {
        // A null plan means no route to FINAL was found; the collected messages become the failure
        // text.
        assertNotNull(game.plan(finalRecipe(out), 1), game.messages().toString());
        game.execute();
        // Ticks at most 2000 times and stops as soon as FINAL shows up, so a stalled machine fails
        // the assertion below instead of hanging.
        for (int i = 0; i < 2000 && game.count(FINAL) < 1; i++) game.tick();
        assertEquals(1, game.count(FINAL), game.messages().toString());
        // Zero left of out shows that the machine's product was fed into the FINAL step rather
        // than left lying in the inventory.
        assertEquals(0, game.count(out), "the machine's output went into the next step");
    }

    boolean said(String message) {
        // Matches on the end of each message, so a prefix the host adds in front of the text does
        // not matter.
        return game.messages().stream().anyMatch(m -> m.endsWith(message));
    }

    void give(Object... itemsAndCounts) {
        // Arguments come as item and count pairs: give(GOLD, 2, SPIRIT, 3) gives two GOLD and
        // three SPIRIT. An odd length or swapped types throws.
        for (int i = 0; i < itemsAndCounts.length; i += 2) game.give((Item) itemsAndCounts[i], (Integer) itemsAndCounts[i + 1]);
    }

    void assertGone(Item... items) {
        for (Item item : items) assertEquals(0, game.count(item), item + " was used up");
    }

    void setUpMalumRecipes() {
        // The infusion takes 2 GOLD, 3 SPIRIT and 1 STICK, which is exactly what
        // spiritInfusionAtTheAltar gives, so nothing is left over.
        game.recipe(new SpiritInfusionRecipe(id("malum:infused_gold"), new IngredientWithCount(of(GOLD), 2), new ItemStack(INFUSED),
                List.of(new SpiritWithCount(SPIRIT, 3)), List.of(new IngredientWithCount(of(STICK), 1)), false));
        game.recipe(new SpiritFocusingRecipe(id("malum:focused_gem"), 40, 2, of(TOOL), new ItemStack(FOCUSED),
                List.of(new SpiritWithCount(SPIRIT, 1))));
        game.recipe(new FavorOfTheVoidRecipe(id("malum:clean_shard"), of(DIRT), new ItemStack(CLEAN)));
        game.recipe(new RunicWorkbenchRecipe(id("malum:rune"), new IngredientWithCount(of(SLAB), 2),
                new IngredientWithCount(of(RUNE_DUST), 1), new ItemStack(RUNE)));
        // Registers one FINAL step for each of the four Malum outputs.
        finals(INFUSED, FOCUSED, CLEAN, RUNE);
    }

    void setUpGoetyRecipes() {
        // The brazier test starts its candlestick at 12 souls and expects 2 left, so a brazier
        // craft of this recipe takes the 10 given here.
        game.recipe(new BrazierRecipe(id("goety:ash"), NonNullList.m_122783_(Ingredient.f_43901_, of(ASHES), of(EMBER)),
                new ItemStack(ASH), 10));
        game.recipe(new CursedInfuserRecipes(id("goety:cursed_flesh"), of(FLESH), new ItemStack(CURSED), 60, false));
        // The craft type "i8_craft" must match the one darkAltar passes to requireStructure. The 5
        // and 70 give 5 × 70 = 350 souls, so 400 souls leave 50.
        game.recipe(new RitualRecipe(id("goety:relic"), "i8_craft", of(CANDLE), NonNullList.m_122783_(Ingredient.f_43901_,
                of(BONE), of(SKULL)), new ItemStack(RELIC), 5, 70, "i8:forbidden"));
        // Registers one FINAL step for each Goety output.
        finals(ASH, CURSED, RELIC);
    }

    void setUpEidolonRecipes() {
        // Step 0 accepts either BASIL or HERB, and the test gives only HERB. Step 2 takes SALT and
        // ROOT.
        game.recipe(new CrucibleRecipe(id("eidolon:brew"), List.of(new CrucibleRecipe.Step(0, List.of(Ingredient.m_43929_(BASIL, HERB))),
                new CrucibleRecipe.Step(2, List.of(of(SALT), of(ROOT)))), new ItemStack(BREW)));
        // A 3×3 core with PLANK in the four corners, OIL in the centre and null for empty cells.
        // The outer array puts INK in its first cell only.
        Ingredient[] core = {of(PLANK), null, of(PLANK), null, of(OIL), null, of(PLANK), null, of(PLANK)};
        game.recipe(new WorktableRecipe(id("eidolon:tome"), core, new Ingredient[]{of(INK), null, null, null}, new ItemStack(TOME)));
        finals(BREW, TOME);
    }

    @Test
    void spiritInfusionAtTheAltar() {
        setUpMalumRecipes();
        // The altar sits at NEAR, the spot where craft looks for it.
        game.machine(NEAR, SpiritAltarBlockEntity::new);
        give(GOLD, 2, SPIRIT, 3, STICK, 1);
        craft(INFUSED);
        assertGone(GOLD, SPIRIT, STICK);
    }

    @Test
    void spiritFocusingInTheCrucibleGivesTheToolBack() {
        setUpMalumRecipes();
        game.machine(NEAR, SpiritCrucibleCoreBlockEntity::new);
        // Only one SPIRIT is given, matching the single spirit the focusing recipe needs.
        give(TOOL, 1, SPIRIT, 1);
        craft(FOCUSED);
        assertGone(SPIRIT);
        // The tool is handed back only after the crucible goes idle, so two more ticks are needed
        // before it can be counted.
        game.tick(2);
        assertEquals(1, game.count(TOOL), "the tool comes back once the crucible is idle");
        // Finds the first TOOL stack in the player's main inventory and expects m_41773_ to report
        // 2. If no TOOL came back, orElseThrow fails the test.
        assertEquals(2, game.player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(TOOL)).findFirst().orElseThrow().m_41773_());
    }

    @Test
    void weepingWellTransmutes() {
        setUpMalumRecipes();
        game.machine(NEAR, VoidConduitBlockEntity::new);
        give(DIRT, 1);
        craft(CLEAN);
        assertGone(DIRT);
    }

    @Test
    void runicWorkbenchCrafts() {
        setUpMalumRecipes();
        game.machine(NEAR, RunicWorkbenchBlockEntity::new);
        give(SLAB, 2, RUNE_DUST, 1);
        craft(RUNE);
        assertGone(SLAB, RUNE_DUST);
    }

    /** Puts a dark altar with a cursed cage (holding the player's soul transfer item) below, two pedestals and the pillar its craft type needs. */
    void darkAltar() {
        // The craft type needs one PILLAR in the altar's structure, and it is placed two blocks
        // off on x.
        RitualRequirements.requireStructure("i8_craft", PILLAR, 1);
        game.place(NEAR.m_7918_(-2, 0, 0), PILLAR);
        game.machine(NEAR, DarkAltarBlockEntity::new);
        CompoundTag owner = new CompoundTag();
        // Tags the item with the player under "owner", which ties the cage's item to this player.
        owner.m_128362_("owner", game.player.m_20148_());
        // The cage goes directly below the altar and is filled right away. The two pedestals
        // follow on +x and +z.
        game.machine(NEAR.m_7495_(), CursedCageBlockEntity::new).setItem(new ItemStack(SOUL_TRANSFER, 1, owner));
        game.machine(NEAR.m_7918_(2, 0, 0), PedestalBlockEntity::new);
        game.machine(NEAR.m_7918_(0, 0, 2), PedestalBlockEntity::new);
    }

    @Test
    void ritualAtTheDarkAltar() {
        setUpGoetyRecipes();
        darkAltar();
        // 400 souls is 50 more than the 350 the ritual spends, and the final assertion checks
        // those 50 remain.
        SEHelper.setSESouls(game.player, 400);
        SEHelper.addResearch(game.player, FORBIDDEN);
        give(CANDLE, 1, BONE, 1, SKULL, 1);
        craft(RELIC);
        assertGone(CANDLE, BONE, SKULL);
        assertEquals(50, SEHelper.getSESouls(game.player), "5 souls a second for 70 seconds");
    }

    @Test
    void ritualNeedsItsResearchAndSouls() {
        setUpGoetyRecipes();
        darkAltar();
        give(CANDLE, 1, BONE, 1, SKULL, 1);
        // With 350 souls but no research, the refusal must name the missing research.
        SEHelper.setSESouls(game.player, 350);
        assertRefused(Component.m_237110_("message.craftflow.goety.research_needed", "i8:forbidden").getString());
        SEHelper.addResearch(game.player, FORBIDDEN);
        // With the research added, 349 is one short of 350, so the refusal now names the soul
        // cost.
        SEHelper.setSESouls(game.player, 349);
        assertRefused(Component.m_237110_("message.craftflow.goety.souls_needed", 350).getString());
    }

    void assertRefused(String message) {
        // Clears old messages so that said only sees this attempt.
        game.player.hostMessages().clear();
        assertNotNull(game.plan(finalRecipe(RELIC), 1), game.messages().toString());
        game.execute();
        assertTrue(said(message), game.messages().toString());
        // A refusal must not take anything: each of the three inputs is still there once.
        for (Item item : new Item[]{CANDLE, BONE, SKULL}) assertEquals(1, game.count(item), item + " stays");
    }

    @Test
    void necroBrazierBurnsCandlestickSouls() {
        setUpGoetyRecipes();
        game.machine(NEAR, NecroBrazierBlockEntity::new);
        SoulCandlestickBlockEntity candle = game.machine(NEAR.m_7918_(0, 0, 2), SoulCandlestickBlockEntity::new);
        // 12 souls before the craft and 10 taken by the brazier recipe leaves the 2 checked below.
        candle.setSouls(12);
        give(ASHES, 1, EMBER, 1);
        craft(ASH);
        assertGone(ASHES, EMBER);
        assertEquals(2, candle.getSouls());
    }

    @Test
    void cursedInfuserOverASpawner() {
        setUpGoetyRecipes();
        // A vanilla block goes under the infuser before the infuser is placed above it.
        game.place(NEAR.m_7495_(), Blocks.f_50085_);
        game.machine(NEAR, CursedInfuserBlockEntity::new);
        give(FLESH, 1);
        craft(CURSED);
        assertGone(FLESH);
    }

    /** The first step's ingredient takes basil or herb; the player has herb. */
    @Test
    void eidolonCrucibleSteps() {
        setUpEidolonRecipes();
        // A vanilla block goes under the crucible before it is placed.
        game.place(NEAR.m_7495_(), Blocks.f_50083_);
        CrucibleTileEntity crucible = game.machine(NEAR, CrucibleTileEntity::new);
        // Fills the tank with 1000 of a fresh fluid. The brew must drain it to 0.
        crucible.tank.fill(new FluidStack(new Fluid(), 1000), IFluidHandler.FluidAction.EXECUTE);
        // One tick passes with the filled crucible before the ingredients are given.
        game.tick();
        give(HERB, 1, SALT, 1, ROOT, 1);
        craft(BREW);
        assertGone(HERB, SALT, ROOT);
        assertEquals(0, crucible.tank.getFluidAmount(), "the brew used the crucible's water");
    }

    @Test
    void eidolonWorktableKeepsRemainders() {
        setUpEidolonRecipes();
        game.place(NEAR, WORKTABLE);
        // Four PLANK for the corners, one OIL for the centre and one INK for the extra slot. Using
        // OIL leaves a FLASK behind.
        give(PLANK, 4, OIL, 1, INK, 1);
        craft(TOME);
        assertGone(PLANK, OIL, INK);
        assertEquals(1, game.count(FLASK));
    }

    /** With no machine near, each job's step gives the machine's message and nothing is lost. */
    @Test
    void missingMachinesGiveTheirMessageAndTheItemsBack() {
        setUpMalumRecipes();
        setUpGoetyRecipes();
        setUpEidolonRecipes();
        // Each row holds the output, the expected message (a translation key or literal text) and
        // the inputs as item and count pairs for give.
        Object[][] cases = {
            {INFUSED, "message.craftflow.malum.altar_missing", new Object[]{GOLD, 2, SPIRIT, 3, STICK, 1}},
            {FOCUSED, "message.craftflow.malum_crucible.machine_missing", new Object[]{TOOL, 1, SPIRIT, 1}},
            {CLEAN, "message.craftflow.weeping_well.machine_missing", new Object[]{DIRT, 1}},
            {RUNE, "message.craftflow.runic.machine_missing", new Object[]{SLAB, 2, RUNE_DUST, 1}},
            {RELIC, "附近没有空闲的黑暗祭坛", new Object[]{CANDLE, 1, BONE, 1, SKULL, 1}},
            {ASH, "附近没有空闲的亡灵火炉", new Object[]{ASHES, 1, EMBER, 1}},
            {CURSED, "message.craftflow.cursed_infuser.machine_missing", new Object[]{FLESH, 1}},
            {BREW, "message.craftflow.eidolon.machine_missing", new Object[]{HERB, 1, SALT, 1, ROOT, 1}},
            {TOME, "message.craftflow.worktable.machine_missing", new Object[]{PLANK, 4, OIL, 1, INK, 1}},
        };
        for (Object[] c : cases) {
            Object[] inputs = (Object[]) c[2];
            give(inputs);
            // Indexed like inputs, so only the even slots, the ones that hold items, are used.
            int[] before = new int[inputs.length];
            // Counted after give because earlier rows may have left the same item behind; SPIRIT,
            // for example, is in both the INFUSED and FOCUSED rows.
            for (int i = 0; i < inputs.length; i += 2) before[i] = game.count((Item) inputs[i]);
            // Clears old messages so an earlier row's message cannot satisfy this row.
            game.player.hostMessages().clear();
            assertNotNull(game.plan(finalRecipe((Item) c[0]), 1), c[0] + ": " + game.messages());
            game.execute();
            // Keys and literal texts both go through the same call before matching, so the rows
            // can mix them.
            String message = Component.m_237115_((String) c[1]).getString();
            assertTrue(said(message), c[0] + ": " + game.messages());
            for (int i = 0; i < inputs.length; i += 2) {
                // Every input count must equal its count before Execute, so a refused step hands
                // back whatever it took.
                assertEquals(before[i], game.count((Item) inputs[i]), c[0] + ": " + inputs[i] + " came back");
            }
        }
    }
}
