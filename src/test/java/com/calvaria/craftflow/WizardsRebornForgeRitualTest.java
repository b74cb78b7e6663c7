/*
 * Exercises recipe steps run by Wizards Reborn machines and by the Forbidden Arcanus forge ritual.
 * Each test registers one machine recipe whose shard inputs must first be crafted from dust. It
 * places the blocks the step needs beside the player at NEAR, sets the machine's wissen or
 * essence, and runs plan then Execute. Success tests check the power spent, where the result ended
 * up and that pedestals or machine slots are empty. The tests without a machine expect the step's
 * chat message and the already-crafted shards and rod back in the inventory. Ritual tests also put
 * a ritual registry into the level and post a tag reload so the mod rebuilds what it cached.
 */
package com.calvaria.craftflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stal111.forbidden_arcanus.common.block.HephaestusForgeBlock;
import com.stal111.forbidden_arcanus.common.block.PedestalBlock;
import com.stal111.forbidden_arcanus.common.block.entity.forge.HephaestusForgeBlockEntity;
import com.stal111.forbidden_arcanus.common.block.entity.forge.enhancer.EnhancerDefinition;
import com.stal111.forbidden_arcanus.common.block.entity.forge.essence.EssenceType;
import com.stal111.forbidden_arcanus.common.block.entity.forge.essence.EssencesDefinition;
import com.stal111.forbidden_arcanus.common.block.entity.forge.ritual.Ritual;
import com.stal111.forbidden_arcanus.common.block.entity.forge.ritual.RitualInput;
import com.stal111.forbidden_arcanus.common.block.entity.forge.ritual.RitualRequirements;
import com.stal111.forbidden_arcanus.common.block.entity.forge.ritual.result.CreateItemResult;
import com.stal111.forbidden_arcanus.common.item.RitualStarterItem;
import com.stal111.forbidden_arcanus.core.registry.FARegistries;
import java.util.List;
import mod.maxbogomol.wizards_reborn.common.block.arcane_iterator.ArcaneIteratorBlock;
import mod.maxbogomol.wizards_reborn.common.block.arcane_iterator.ArcaneIteratorBlockEntity;
import mod.maxbogomol.wizards_reborn.common.block.arcane_pedestal.ArcanePedestalBlock;
import mod.maxbogomol.wizards_reborn.common.block.arcane_pedestal.ArcanePedestalBlockEntity;
import mod.maxbogomol.wizards_reborn.common.block.arcane_workbench.ArcaneWorkbenchBlock;
import mod.maxbogomol.wizards_reborn.common.block.arcane_workbench.ArcaneWorkbenchBlockEntity;
import mod.maxbogomol.wizards_reborn.common.block.crystal.CrystalBlock;
import mod.maxbogomol.wizards_reborn.common.block.crystal.CrystalBlockEntity;
import mod.maxbogomol.wizards_reborn.common.block.runic_pedestal.RunicPedestalBlock;
import mod.maxbogomol.wizards_reborn.common.block.runic_pedestal.RunicPedestalBlockEntity;
import mod.maxbogomol.wizards_reborn.common.block.wissen_crystallizer.WissenCrystallizerBlock;
import mod.maxbogomol.wizards_reborn.common.block.wissen_crystallizer.WissenCrystallizerBlockEntity;
import mod.maxbogomol.wizards_reborn.common.crystalritual.CrystalInfusionCrystalRitual;
import mod.maxbogomol.wizards_reborn.common.item.equipment.WissenWandItem;
import mod.maxbogomol.wizards_reborn.common.recipe.ArcaneIteratorRecipe;
import mod.maxbogomol.wizards_reborn.common.recipe.ArcaneWorkbenchRecipe;
import mod.maxbogomol.wizards_reborn.common.recipe.CrystalInfusionRecipe;
import mod.maxbogomol.wizards_reborn.common.recipe.WissenCrystallizerRecipe;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.items.ItemStackHandler;
import org.junit.jupiter.api.Test;

/** Wizards Reborn machines and the Forbidden Arcanus forge ritual as steps of a recursive craft started from the plan screen's Execute. */
class WizardsRebornForgeRitualTest {
    /**
     * NEAR is two blocks east of the player's spawn at (0.5, 64, 0.5); ABOVE, derived from it, is
     * where the iterator and crystal go.
     */
    static final BlockPos NEAR = new BlockPos(2, 64, 0), ABOVE = NEAR.m_7494_();
    static final Item DUST = TestGame.item("h9:dust"), SHARD = TestGame.item("h9:shard"), ROD = TestGame.item("h9:rod"), OUT = TestGame.item("h9:out");
    static final Item WAND = TestGame.item("wizards_reborn:wissen_wand", new WissenWandItem(new Item.Properties()));
    static final Block PEDESTAL = TestGame.block("wizards_reborn:arcane_pedestal", new ArcanePedestalBlock()),
            ITERATOR = TestGame.block("wizards_reborn:arcane_iterator", new ArcaneIteratorBlock()),
            WORKBENCH = TestGame.block("wizards_reborn:arcane_workbench", new ArcaneWorkbenchBlock()),
            CRYSTALLIZER = TestGame.block("wizards_reborn:wissen_crystallizer", new WissenCrystallizerBlock()),
            RUNIC = TestGame.block("wizards_reborn:runic_pedestal", new RunicPedestalBlock()),
            CRYSTAL = TestGame.block("wizards_reborn:crystal", new CrystalBlock()),
            FORGE = TestGame.block("forbidden_arcanus:hephaestus_forge", new HephaestusForgeBlock()),
            DARKSTONE = TestGame.block("forbidden_arcanus:darkstone_pedestal", new PedestalBlock());
    /**
     * The 2 given to the starter is its starting number of uses: after one ritual the tests expect
     * 1 left.
     */
    static final Item STARTER = TestGame.item("h9:ritual_starter", new RitualStarterItem(new Item.Properties(), 2)),
            ENHANCER = TestGame.item("h9:enhancer"), INGOT = TestGame.item("h9:ingot");

    final TestGame game = TestGame.start("wizards_reborn", "forbidden_arcanus");

    WizardsRebornForgeRitualTest() {
        // Every plan below crafts its shards from dust first: the recursive part.
        game.shapeless("h9:shard", new ItemStack(SHARD), DUST);
        // Two dust become the two shards every recipe here needs; the rod is the other input, and
        // the wand stays in the inventory for all machines.
        game.give(DUST, 2);
        game.give(ROD, 1);
        game.give(WAND, 1);
    }

    @SuppressWarnings("unchecked")
    <T> T place(BlockPos pos, Block block) {
        game.place(pos, block);
        return (T) game.level.m_7702_(pos);
    }

    /**
     * Machines may finish over several ticks, so it ticks up to 500 times until the expected count
     * appears, then 5 more. It then demands the exact count, so extra output would also fail.
     */
    void craft(String recipeId, Item out, int expected) {
        assertNotNull(game.plan(recipeId, 1), game.messages().toString());
        game.execute();
        for (int i = 0; i < 500 && game.count(out) < expected; i++) game.tick();
        game.tick(5);
        assertEquals(expected, game.count(out), game.messages().toString());
    }

    /** With no machine near, the step's message arrives and the shards already crafted come back. */
    void craftWithoutMachine(String recipeId, String message) {
        // The plan succeeds without the machine, so the failure comes only at Execute. The 2
        // shards crafted in the first step and the rod must be back, while the dust stays spent.
        assertNotNull(game.plan(recipeId, 1));
        game.execute();
        assertTrue(game.messages().stream().anyMatch(m -> m.contains(message)));
        assertEquals(2, game.count(SHARD));
        assertEquals(1, game.count(ROD));
    }

    /**
     * Resolves a translation key to the text the player sees, so expected messages compare with
     * chat as shown.
     */
    static String text(String key) { return Component.m_237115_(key).getString(); }

    // ---- Arcane iterator and arcane workbench

    void iteratorRecipe() {
        // Iterator recipe costing 100 wissen, with the rod and two shards as inputs.
        game.recipe(new ArcaneIteratorRecipe(new ResourceLocation("wizards_reborn:h9_staff"), new ItemStack(OUT), 100, null, null,
                Ingredient.m_43929_(ROD), Ingredient.m_43929_(SHARD), Ingredient.m_43929_(SHARD)));
    }

    @Test
    void arcaneIteratorTakesCentreAndPedestalItemsAndWissen() {
        iteratorRecipe();
        // Three arcane pedestals around NEAR and the iterator above the first. 150 wissen minus
        // the recipe's 100 leaves the 50 asserted afterwards.
        List<ArcanePedestalBlockEntity> pedestals = List.of(place(NEAR, PEDESTAL), place(new BlockPos(4, 64, 0), PEDESTAL), place(new BlockPos(2, 64, 2), PEDESTAL));
        ArcaneIteratorBlockEntity iterator = place(ABOVE, ITERATOR);
        iterator.wissen = 150;
        craft("wizards_reborn:h9_staff", OUT, 1);
        assertEquals(50, iterator.wissen);
        assertEquals(0, game.count(DUST) + game.count(SHARD) + game.count(ROD));
        assertTrue(pedestals.stream().allMatch(p -> p.getItemHandler().m_7983_()));
    }

    @Test
    void arcaneIteratorMissing() {
        iteratorRecipe();
        craftWithoutMachine("wizards_reborn:h9_staff", text("message.craftflow.wizards.iterator_missing"));
    }

    void workbenchRecipe() {
        // Workbench recipe costing 30 wissen; the blank ingredient leaves one grid cell empty
        // between the shard and the rod.
        game.recipe(new ArcaneWorkbenchRecipe(new ResourceLocation("wizards_reborn:h9_amulet"), new ItemStack(OUT), 30,
                Ingredient.m_43929_(SHARD), Ingredient.f_43901_, Ingredient.m_43929_(ROD), Ingredient.m_43929_(SHARD)));
    }

    @Test
    void arcaneWorkbenchCraftsFromItsGrid() {
        workbenchRecipe();
        ArcaneWorkbenchBlockEntity bench = place(NEAR, WORKBENCH);
        // 50 wissen minus 30 leaves the asserted 20.
        bench.wissen = 50;
        craft("wizards_reborn:h9_amulet", OUT, 1);
        assertEquals(20, bench.wissen);
        assertEquals(0, game.count(DUST) + game.count(SHARD) + game.count(ROD));
    }

    @Test
    void arcaneWorkbenchMissing() {
        workbenchRecipe();
        craftWithoutMachine("wizards_reborn:h9_amulet", text("message.craftflow.wizards.workbench_missing_machine"));
    }

    // ---- Wissen crystallizer

    void crystallizerRecipe() {
        // Crystallizer recipe that yields 2 OUT for 20 wissen, so craft waits for a count of 2.
        game.recipe(new WissenCrystallizerRecipe(new ResourceLocation("wizards_reborn:h9_crystal"), new ItemStack(OUT, 2), 20,
                Ingredient.m_43929_(SHARD), Ingredient.m_43929_(SHARD), Ingredient.m_43929_(ROD)));
    }

    @Test
    void wissenCrystallizerTurnsInputsIntoCrystals() {
        crystallizerRecipe();
        WissenCrystallizerBlockEntity crystallizer = place(NEAR, CRYSTALLIZER);
        // Exactly the recipe's 20 wissen is given.
        crystallizer.wissen = 20;
        craft("wizards_reborn:h9_crystal", OUT, 2);
        assertEquals(0, game.count(DUST) + game.count(SHARD) + game.count(ROD));
        assertTrue(crystallizer.getItemHandler().m_7983_());
    }

    @Test
    void wissenCrystallizerMissing() {
        crystallizerRecipe();
        craftWithoutMachine("wizards_reborn:h9_crystal", text("message.craftflow.wissen.machine_missing"));
    }

    // ---- Crystal infusion

    void infusionRecipe() {
        // The 5 passed here appears again as the second argument of the expected start message.
        game.recipe(new CrystalInfusionRecipe(new ResourceLocation("wizards_reborn:h9_infused"), new ItemStack(OUT), 5,
                Ingredient.m_43929_(SHARD), Ingredient.m_43929_(ROD), Ingredient.m_43929_(SHARD)));
    }

    @Test
    void crystalInfusionStartsTheRitualWhichDropsTheResultAboveTheCrystal() {
        infusionRecipe();
        // The runic pedestal with the crystal infusion plate sits at NEAR, the crystal above it at
        // y 65, and three arcane pedestals on the same level as the crystal.
        RunicPedestalBlockEntity runic = place(NEAR, RUNIC);
        runic.setRunicPlate(new CrystalInfusionCrystalRitual());
        CrystalBlockEntity crystal = place(ABOVE, CRYSTAL);
        crystal.setCrystalItem(new ItemStack(TestGame.item("h9:crystal_item")));
        List<ArcanePedestalBlockEntity> pedestals = List.of(place(new BlockPos(4, 65, 0), PEDESTAL), place(new BlockPos(2, 65, 2), PEDESTAL),
                place(new BlockPos(0, 65, 0), PEDESTAL));
        assertNotNull(game.plan("wizards_reborn:h9_infused", 1), game.messages().toString());
        game.execute();
        // Execute only starts the ritual and reports it; the inputs are already gone when the
        // message arrives, and the result shows up later as a dropped entity.
        assertTrue(game.messages().stream().anyMatch(m -> m.contains(Component.m_237110_("message.craftflow.crystal.started", new ItemStack(OUT).m_41786_(), 5).getString())),
                game.messages().toString());
        assertEquals(0, game.count(DUST) + game.count(SHARD) + game.count(ROD));
        assertTrue(crystal.startRitual);
        game.tickUntil(() -> !crystal.startRitual);
        ItemEntity dropped = game.level.hostEntities().stream().filter(e -> e instanceof ItemEntity i && i.m_32055_().m_41720_() == OUT)
                .map(e -> (ItemEntity) e).findFirst().orElseThrow();
        // The result entity must sit at 65 + 1.25 = 66.25, which is 1.25 above the crystal's y of
        // 65.
        assertEquals(65 + 1.25, dropped.m_20186_());
        assertTrue(pedestals.stream().allMatch(p -> p.getItemHandler().m_7983_()));
    }

    @Test
    void crystalInfusionCrystalMissing() {
        infusionRecipe();
        // Expected text of the step's message, compared directly as a literal.
        craftWithoutMachine("wizards_reborn:h9_infused", "附近没有配置水晶灌注的水晶（需要符文基座+水晶灌注石板+水晶）");
    }

    // ---- Forbidden Arcanus forge ritual

    static final Ritual BLADE_RITUAL = new Ritual(List.of(new RitualInput(Ingredient.m_43929_(SHARD), 2)), Ingredient.m_43929_(INGOT),
            new CreateItemResult(new ItemStack(OUT)), new EssencesDefinition(10, 0, 0, 0),
            new RitualRequirements(1, List.of(Holder.m_205709_(new EnhancerDefinition(ENHANCER)))));

    /** The world's ritual registry, loaded as a world's data is (a tag reload follows). */
    void rituals(String... ids) {
        // A fresh registry holding BLADE_RITUAL under each given id replaces the level's ritual
        // registry. The tag reload event that follows makes the mod drop its cached copy. The
        // ingot, enhancer and starter the ritual needs are then given.
        Registry<Ritual> registry = new Registry<>();
        for (String id : ids) registry.register(id, BLADE_RITUAL);
        game.level.m_9598_().hostPut(FARegistries.RITUAL, registry);
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent());
        game.give(INGOT, 1);
        game.give(ENHANCER, 1);
        game.give(STARTER, 1);
    }

    /** An activated forge with essence, and the darkstone pedestals around it. */
    HephaestusForgeBlockEntity readyForge() {
        // The block state set after placing marks the forge activated; the 50 AUREAL essence must
        // cover the ritual's cost of 10.
        HephaestusForgeBlockEntity forge = place(NEAR, FORGE);
        game.level.m_46597_(NEAR, FORGE.m_49966_().m_61124_(HephaestusForgeBlock.ACTIVATED, true));
        forge.getEssenceManager().getStorage().set(EssenceType.AUREAL, 50);
        // Three darkstone pedestals in a row at x 4–6, z 3.
        for (int x = 4; x <= 6; x++) game.place(new BlockPos(x, 64, 3), DARKSTONE);
        return forge;
    }

    @Test
    void forgeRitualPlacesInputsRunsAndCollectsTheResult() {
        rituals("forbidden_arcanus:h9_blade");
        HephaestusForgeBlockEntity forge = readyForge();
        assertNotNull(game.plan("forbidden_arcanus:h9_blade", 1));
        game.execute();
        String started = Component.m_237110_("message.craftflow.forge_ritual.started", new ItemStack(OUT).m_41786_().getString()).getString();
        assertTrue(game.messages().stream().anyMatch(m -> m.contains(started)));
        assertTrue(forge.getRitualManager().isRitualActive());
        // The ritual runs over time; up to 200 ticks are allowed for the result to reach the
        // inventory.
        for (int i = 0; i < 200 && game.count(OUT) == 0; i++) game.tick();
        assertEquals(1, game.count(OUT));
        // The enhancer is only a requirement and stays. The shards and ingot are used up, AUREAL
        // falls from 50 to 40, and the starter drops from 2 uses to 1.
        assertEquals(1, game.count(ENHANCER));
        assertEquals(0, game.count(DUST) + game.count(SHARD) + game.count(INGOT));
        assertEquals(40, forge.getEssenceManager().getStorage().get(EssenceType.AUREAL));
        ItemStack starter = game.player.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() == STARTER).findFirst().orElseThrow();
        assertEquals(1, ((RitualStarterItem) STARTER).getRemainingUses(starter));
        assertTrue(forge.getStack(4).m_41619_() && forge.getStack(0).m_41619_());
    }

    @Test
    void starterPulledFromABackpackIntoAFullInventoryIsDroppedWithAUseSpent() {
        rituals("forbidden_arcanus:h9_blade");
        // Only the backpack holds the two shards, the ingot, the enhancer and the starter the
        // ritual takes.
        ItemStackHandler backpackSlots = new ItemStackHandler(4);
        List<ItemStack> stored = List.of(new ItemStack(SHARD, 2), new ItemStack(INGOT), new ItemStack(ENHANCER), new ItemStack(STARTER));
        for (int i = 0; i < stored.size(); i++) backpackSlots.setStackInSlot(i, stored.get(i));
        game.give(TestGame.backpack("h9:backpack", backpackSlots), 1);
        // What the ritual takes is only in the backpack; the rest of the main inventory is junk.
        List<ItemStack> main = game.player.m_150109_().f_35974_;
        // Replaces every empty main slot, and the ingot, enhancer and starter given by rituals,
        // with full junk stacks. The starter can then come only from the backpack and has no free
        // slot to return to.
        for (int i = 0; i < main.size(); i++) if (main.get(i).m_41619_() || List.of(INGOT, ENHANCER, STARTER).contains(main.get(i).m_41720_())) main.set(i, new ItemStack(TestGame.item("h9:junk"), 64));
        HephaestusForgeBlockEntity forge = readyForge();
        assertNotNull(game.plan("forbidden_arcanus:h9_blade", 1));
        game.execute();
        assertTrue(forge.getRitualManager().isRitualActive(), game.messages().toString());
        ItemStack dropped = game.level.hostEntities().stream().filter(e -> e instanceof ItemEntity i && i.m_32055_().m_41720_() == STARTER)
                .map(e -> ((ItemEntity) e).m_32055_()).findFirst().orElseThrow();
        // The starter is found as a dropped entity, and its use count shows it was spent before
        // being dropped.
        assertEquals(1, ((RitualStarterItem) STARTER).getRemainingUses(dropped), "the dropped starter paid for the ritual");
    }

    @Test
    void forgeRitualForgeMissing() {
        rituals("forbidden_arcanus:h9_blade");
        // Expected message for a missing activated forge, compared directly as written.
        craftWithoutMachine("forbidden_arcanus:h9_blade", "\u9644\u8fd1\u6ca1\u6709\u5df2\u6fc0\u6d3b\u7684\u8d6b\u83f2\u65af\u6258\u65af\u953b\u9020\u7089");
        // Besides the shards and rod, the ingot and enhancer must also be left in the inventory.
        assertEquals(1, game.count(INGOT));
        assertEquals(1, game.count(ENHANCER));
    }

    @Test
    void tagReloadDropsTheCachedRitualRegistry() {
        rituals("forbidden_arcanus:h9_blade");
        assertNotNull(game.plan("forbidden_arcanus:h9_blade", 1));
        // Passes null to the client and clears chat, so the next plan's result depends only on its
        // own call.
        game.mc.m_91152_(null);
        game.player.hostMessages().clear();
        Registry<Ritual> reloaded = new Registry<>();
        reloaded.register("forbidden_arcanus:h9_other_blade", BLADE_RITUAL);
        game.level.m_9598_().hostPut(FARegistries.RITUAL, reloaded);
        // The new ritual id is not found yet, because the registry read on the first plan is still
        // cached.
        assertNull(game.plan("forbidden_arcanus:h9_other_blade", 1));
        game.mc.m_91152_(null);
        game.player.hostMessages().clear();
        // Posting the tag reload drops the cached registry, so the same plan call now finds the
        // new ritual.
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent());
        assertNotNull(game.plan("forbidden_arcanus:h9_other_blade", 1));
    }
}
