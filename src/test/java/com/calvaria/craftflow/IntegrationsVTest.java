/*
 * Tests for the maid altar, the wishing fountain and bounty submission. The altar tests build a
 * seven-block altar whose six pedestals hold the inputs and give the player a Power capability.
 * They then check crafting with enough Power and with just too little. With no Power they check
 * the confirmation screen that pays with Power Points, including cancelling it and logging out.
 * Further tests cover a fountain recipe as the final step, mapping JEI wrappers back to recipe
 * ids, and a sneak-right-click on a chest with a bounty. That click opens the plan screen, and
 * Execute submits the bounty. Field initializers run in order, so the game exists before power is
 * attached.
 */
package com.calvaria.craftflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvaria.craftflow.client.TouhouMaidAltarRecipeIds;
import com.calvaria.craftflow.client.WishingFountainRecipeIds;
import com.calvaria.craftflow.client.gui.PowerPointConfirmationScreen;
import com.calvaria.craftflow.mixin.TouhouMaidAltarRecipeMakerMixin;
import com.github.tartaricacid.touhoulittlemaid.block.BlockAltar;
import com.github.tartaricacid.touhoulittlemaid.capability.PowerCapability;
import com.github.tartaricacid.touhoulittlemaid.capability.PowerCapabilityProvider;
import com.github.tartaricacid.touhoulittlemaid.compat.jei.altar.AltarRecipeMaker;
import com.github.tartaricacid.touhoulittlemaid.compat.jei.altar.AltarRecipeWrapper;
import com.github.tartaricacid.touhoulittlemaid.crafting.AltarRecipe;
import com.github.tartaricacid.touhoulittlemaid.init.InitItems;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityAltar;
import io.github.poisonsheep.wishingfountain.block.WFBlock;
import io.github.poisonsheep.wishingfountain.compat.jei.WFRecipeWrapper;
import io.github.poisonsheep.wishingfountain.recipe.WFRecipe;
import io.github.poisonsheep.wishingfountain.tileentity.WFEntity;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.items.ItemStackHandler;
import org.junit.jupiter.api.Test;

/** Integrations V: the maid altar (with its Power Point confirmation), the wishing fountain and bounty submission. */
class IntegrationsVTest {
    static final Item LOG = TestGame.item("h10:log"), PLANKS = TestGame.item("h10:planks"), GEM = TestGame.item("h10:gem"),
            DOLL = TestGame.item("h10:doll"), STAR = TestGame.item("h10:star");
    /**
     * Recipe id shared by the altar setup, the plans and the JEI wrapper check.
     */
    static final String DOLL_RECIPE = "touhou_little_maid:altar/doll";

    final TestGame game = TestGame.start("touhou_little_maid", "wishing_fountain", "betterbounty", "bountiful");
    final PowerCapability power = attachPower();

    /**
     * Attaches a new provider to the test player and returns its resolved capability; the tests
     * read this same object afterwards, and orElseThrow fails the test if the provider gives none.
     */
    PowerCapability attachPower() {
        PowerCapabilityProvider provider = new PowerCapabilityProvider();
        game.player.hostAttachCapability(provider);
        return provider.getCapability(PowerCapabilityProvider.POWER_CAP).resolve().orElseThrow();
    }

    /** planks from logs (the recursive part), and the altar recipe planks + planks + gem -> doll for 1.0 Power. */
    List<TileEntityAltar> altarSetup(float playerPower) {
        // One LOG makes two PLANKS, exactly the two the doll recipe needs.
        game.shapeless("h10:planks", new ItemStack(PLANKS, 2), LOG);
        // Costs 1.0 Power; two planks and a gem make one doll.
        game.recipe(new AltarRecipe(new ResourceLocation(DOLL_RECIPE), 1.0F, new ItemStack(DOLL), null,
                Ingredient.m_43929_(PLANKS), Ingredient.m_43929_(PLANKS), Ingredient.m_43929_(GEM)));
        game.give(LOG, 1);
        game.give(GEM, 1);
        // The player's Power is set before anything is planned.
        power.set(playerPower);
        // An altar: the anchor block that renders and six pedestal blocks around it.
        BlockPos anchor = new BlockPos(4, 64, 0);
        // Six pedestals at offsets (±2, 0, ±1) and (0, 0, ±2) around the anchor.
        List<BlockPos> pedestals = List.of(anchor.m_7918_(-2, 0, -1), anchor.m_7918_(-2, 0, 1), anchor.m_7918_(0, 0, -2),
                anchor.m_7918_(0, 0, 2), anchor.m_7918_(2, 0, -1), anchor.m_7918_(2, 0, 1));
        List<BlockPos> all = new ArrayList<>(pedestals);
        all.add(anchor);
        BlockAltar block = new BlockAltar();
        List<TileEntityAltar> slots = new ArrayList<>();
        // Every position gets an altar block; only the pedestal entities are returned, since they
        // hold the inputs the tests inspect.
        for (BlockPos pos : all) {
            game.place(pos, block);
            TileEntityAltar altar = (TileEntityAltar) game.level.m_7702_(pos);
            // Each altar is told whether it is the anchor and whether it is a pedestal, and is
            // given both full position lists.
            altar.setForgeData(pos.equals(anchor), pedestals.contains(pos), all, pedestals);
            if (pedestals.contains(pos)) slots.add(altar);
        }
        return slots;
    }

    /** Plans the doll, presses Execute and waits for the confirmation screen (the job itself ends silently). */
    PowerPointConfirmationScreen executeShort() {
        assertNotNull(game.plan(DOLL_RECIPE, 1), game.messages().toString());
        // Execute is pressed through its button key instead of game.execute, and the test waits
        // until the confirmation screen is current.
        game.clickKey("gui.craftflow.plan.execute");
        game.tickUntil(() -> game.mc.f_91080_ instanceof PowerPointConfirmationScreen);
        return (PowerPointConfirmationScreen) game.mc.f_91080_;
    }

    @Test
    void altarStepPlacesInputsSpendsPowerAndCollectsOutput() {
        // With 2.0 Power and a cost of 1.0, 1.0 must be left afterwards.
        List<TileEntityAltar> pedestals = altarSetup(2.0F);
        assertNotNull(game.plan(DOLL_RECIPE, 1), game.messages().toString());
        game.execute();
        assertEquals(1, game.count(DOLL), game.messages().toString());
        assertEquals(1.0F, power.get(), 1e-4);
        assertEquals(0, game.count(LOG) + game.count(PLANKS) + game.count(GEM));
        // The inputs left the pedestals when the doll was collected.
        assertTrue(pedestals.stream().allMatch(p -> p.handler.getStackInSlot(0).m_41619_()));
    }

    @Test
    void inputsComeBackOnceWhenTheAltarRefusesToCraft() {
        // CraftFlow lets Power within 0.0001 of the cost through; the altar itself asks for the full cost.
        List<TileEntityAltar> pedestals = altarSetup(0.99995F);
        assertNotNull(game.plan(DOLL_RECIPE, 1), game.messages().toString());
        game.execute();
        assertEquals(0, game.count(DOLL));
        // Two planks, not four: the inputs come back once although the craft was refused.
        assertEquals(2, game.count(PLANKS), game.messages().toString());
        assertEquals(1, game.count(GEM));
        assertTrue(pedestals.stream().allMatch(p -> p.handler.getStackInSlot(0).m_41619_()));
    }

    @Test
    void shortPowerIsConfirmedOnTheScreenAndPaidWithPowerPoints() {
        // No Power at all, but five Power Points to pay with once confirmed.
        altarSetup(0.0F);
        game.give(InitItems.POWER_POINT.get(), 5);
        executeShort();
        // Enter confirms the screen; the loop then waits up to 200 ticks for the doll.
        game.pressEnter();
        for (int i = 0; i < 200 && game.count(DOLL) == 0; i++) game.tick();
        assertEquals(1, game.count(DOLL), game.messages().toString());
        assertEquals(0, game.count(PLANKS) + game.count(GEM));
        // Points (0.60-1.18 Power each) are spent until the cost is reached; then the altar takes the cost.
        assertTrue(game.count(InitItems.POWER_POINT.get()) < 5);
        // Upper bound: payment stops once the cost is reached, so before the last point the total
        // is under 1.0; after it, the total is under 1.0 + 1.18, and once the cost of 1.0 is taken
        // less than 1.18 is left. For example, one 1.18 point leaves 0.18.
        assertTrue(power.get() >= 0 && power.get() < 1.18F, "Power " + power.get());
    }

    @Test
    void cancelledConfirmationCraftsNothingAndLeavesTheItems() {
        altarSetup(0.0F);
        game.give(InitItems.POWER_POINT.get(), 5);
        executeShort();
        game.mc.f_91080_.m_7933_(256, 0, 0); // Esc
        // Twenty ticks let any late effect of the closed screen show before the checks.
        game.tick(20);
        assertEquals(0, game.count(DOLL));
        assertEquals(2, game.count(PLANKS));
        assertEquals(1, game.count(GEM));
        // No Power Point was spent.
        assertEquals(5, game.count(InitItems.POWER_POINT.get()));
    }

    @Test
    void loggingOutDropsThePendingConfirmation() {
        altarSetup(0.0F);
        game.give(InitItems.POWER_POINT.get(), 5);
        executeShort();
        // Logging out and back in between the screen and Enter drops the pending confirmation, so
        // the later Enter crafts nothing and spends no points.
        game.server.hostLogout(game.player);
        game.server.hostLogin(game.player);
        game.pressEnter();
        game.tick(20);
        assertEquals(0, game.count(DOLL));
        assertEquals(5, game.count(InitItems.POWER_POINT.get()));
    }

    /** A three-part fountain: every block knows the whole fountain, and each part takes one item. */
    void fountain(BlockPos at) {
        // Three parts in a row along x.
        List<BlockPos> parts = List.of(at, at.m_7918_(1, 0, 0), at.m_7918_(2, 0, 0));
        WFBlock block = TestGame.block("wishing_fountain:wishing_fountain", new WFBlock());
        for (BlockPos pos : parts) {
            // Each part gets true and the full list of parts.
            game.place(pos, block);
            ((WFEntity) game.level.m_7702_(pos)).setStructure(true, parts);
        }
    }

    @Test
    void fountainRecipeAsFinalStepIsWishedForAndCollected() {
        game.shapeless("h10:planks", new ItemStack(PLANKS, 2), LOG);
        // The fountain recipe takes planks and a gem and gives one star.
        game.recipe(new WFRecipe(new ResourceLocation("wishing_fountain:wish/star"), new ItemStack(STAR),
                Ingredient.m_43929_(PLANKS), Ingredient.m_43929_(GEM)));
        game.give(LOG, 1);
        game.give(GEM, 1);
        // The fountain is built at (3, 63, 3), away from the player's own position.
        fountain(new BlockPos(3, 63, 3));
        assertNotNull(game.plan("wishing_fountain:wish/star", 1), game.messages().toString());
        game.execute();
        assertEquals(1, game.count(STAR), game.messages().toString());
        // The gem went into the fountain.
        assertEquals(0, game.count(GEM));
    }

    @Test
    void jeiWrappersAnswerTheirRecipeIds() throws Exception {
        // Called only to register the altar recipe; the Power value does not matter here.
        altarSetup(0.0F);
        WFRecipe wish = game.recipe(new WFRecipe(new ResourceLocation("wishing_fountain:wish/star"), new ItemStack(STAR),
                Ingredient.m_43929_(PLANKS), Ingredient.m_43929_(GEM)));
        // What the mixin woven into AltarRecipeMaker does at the tail of the lambda appending each wrapper.
        Method hook = TouhouMaidAltarRecipeMakerMixin.class.getDeclaredMethod("craftflow$captureRecipeId", List.class,
                ResourceLocation.class, NonNullList.class, ItemStack.class, float.class, String.class,
                org.spongepowered.asm.mixin.injection.callback.CallbackInfo.class);
        // The hook is invoked through reflection, so access checks are turned off first.
        hook.setAccessible(true);
        List<AltarRecipeWrapper> made = new ArrayList<>();
        // Each wrapper is appended before the hook runs, as in the lambda; every wrapper is given
        // the doll id, and the size check below proves there is only one.
        for (AltarRecipeWrapper wrapper : AltarRecipeMaker.getAltarRecipes()) {
            made.add(wrapper);
            // The list, id, output and cost are real values; the remaining arguments are null or
            // an empty string.
            hook.invoke(null, made, new ResourceLocation(DOLL_RECIPE), null, wrapper.getOutput(), wrapper.getPowerCost(), "", null);
        }
        assertEquals(1, made.size());
        assertTrue(TouhouMaidAltarRecipeIds.isWrapper(made.get(0)));
        assertEquals(new ResourceLocation(DOLL_RECIPE), TouhouMaidAltarRecipeIds.get(made.get(0)));
        // The fountain wrapper is built with the level's registry access, and its id is resolved
        // using the client.
        assertEquals(wish.m_6423_(), WishingFountainRecipeIds.resolve(new WFRecipeWrapper(wish, game.level.m_9598_()), game.mc));
    }

    /** A chest-like block whose block entity offers its slots as an item handler. */
    static final class Chest extends Block implements EntityBlock {
        @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new ChestEntity(pos, state); }
    }

    static final class ChestEntity extends BlockEntity {
        /**
         * Nine slots; getCapability hands out this handler for ITEM_HANDLER on any side and an
         * empty optional for everything else.
         */
        final ItemStackHandler items = new ItemStackHandler(9);
        ChestEntity(BlockPos pos, BlockState state) { super(null, pos, state); }
        @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> items).cast() : LazyOptional.empty();
        }
    }

    /** A bounty (BetterBounty's tag format in the stand-in) asking for the given item ids and amounts. */
    static ItemStack bounty(Object... idsAndAmounts) {
        // Arguments alternate String id and Integer amount, so bounty("h10:planks", 2, "h10:gem",
        // 3) makes two objectives; an odd count or wrong types throw.
        ListTag objectives = new ListTag();
        for (int i = 0; i < idsAndAmounts.length; i += 2) {
            CompoundTag o = new CompoundTag();
            o.m_128359_("type", "item");
            o.m_128359_("content", (String) idsAndAmounts[i]);
            o.m_128405_("amount", (Integer) idsAndAmounts[i + 1]);
            objectives.add(o);
        }
        CompoundTag data = new CompoundTag();
        data.m_128365_("Objectives", objectives);
        ItemStack stack = new ItemStack(Items.f_42516_);
        // The objectives go under "Objectives" inside "BountyData" in the stack's tag.
        stack.m_41784_().m_128365_("BountyData", data);
        return stack;
    }

    /** Sneak-right-clicks the block holding the bounty; returns the chest's handler. */
    ChestEntity sneakClickChestWithBounty(BlockPos pos) {
        // The chest already holds the three gems, while the two planks must be crafted from the
        // one log.
        game.shapeless("h10:planks", new ItemStack(PLANKS, 2), LOG);
        game.place(pos, new Chest());
        ChestEntity chest = (ChestEntity) game.level.m_7702_(pos);
        chest.items.setStackInSlot(0, new ItemStack(GEM, 3));
        game.player.m_21008_(InteractionHand.MAIN_HAND, bounty("h10:planks", 2, "h10:gem", 3));
        game.give(LOG, 1);
        // The player is set sneaking before the click.
        game.player.m_20260_(true);
        PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(game.player, InteractionHand.MAIN_HAND, pos);
        // The click is posted on the Forge event bus, and the bounty handling must cancel it.
        MinecraftForge.EVENT_BUS.post(click);
        assertTrue(click.isCanceled());
        // Waits for the plan screen or any message, so that a failure ends the wait and the
        // assertion reports the messages.
        game.tickUntil(() -> game.mc.f_91080_ instanceof com.calvaria.craftflow.client.gui.CraftingPlanScreen || !game.messages().isEmpty());
        assertInstanceOf(com.calvaria.craftflow.client.gui.CraftingPlanScreen.class, game.mc.f_91080_, game.messages().toString());
        return chest;
    }

    @Test
    void bountySubmissionCraftsWhatIsMissingAndSubmits() {
        ChestEntity chest = sneakClickChestWithBounty(new BlockPos(2, 64, 1));
        game.execute();
        // Completion means the held bounty is used up, the planks were crafted and spent, and the
        // gems were taken from the chest.
        assertTrue(game.messages().contains("Bounty complete!"), game.messages().toString());
        assertTrue(game.player.m_21205_().m_41619_());
        assertEquals(0, game.count(PLANKS));
        assertTrue(chest.items.getStackInSlot(0).m_41619_());
    }

    @Test
    void loggingOutDropsThePendingBounty() {
        ChestEntity chest = sneakClickChestWithBounty(new BlockPos(2, 64, 1));
        game.server.hostLogout(game.player);
        game.server.hostLogin(game.player);
        game.execute();
        // After logging in again Execute must not submit: the chest keeps its three gems and the
        // bounty stays in hand.
        assertTrue(game.messages().stream().noneMatch(m -> m.equals("Bounty complete!")), game.messages().toString());
        assertEquals(3, chest.items.getStackInSlot(0).m_41613_());
        assertEquals(1, game.player.m_21205_().m_41613_());
    }
}
