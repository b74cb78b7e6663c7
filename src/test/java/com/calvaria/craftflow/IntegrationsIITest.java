/*
 * Tests that executing a plan drives machines from TACZ, Apotheosis, CrockPot, Youkai's
 * Homecoming, Ars Nouveau and the Aether. Most groups build flour from wheat with a shapeless
 * step, then feed flour, or something crafted from it, into the machine recipe. That recursion
 * makes each plan include a plain crafting step before the machine step. Tests with a machine at
 * NEAR call craft and check counts and side effects. Tests without one call craftWithoutMachine
 * and check that the intermediate products crafted before the refusal are still in the inventory.
 * Rarities and gems are registered once per class load; each test instance starts its own game.
 */
package com.calvaria.craftflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aetherteam.aether.blockentity.AltarBlockEntity;
import com.aetherteam.aether.blockentity.FreezerBlockEntity;
import com.aetherteam.aether.recipe.recipes.item.EnchantingRecipe;
import com.aetherteam.aether.recipe.recipes.item.FreezingRecipe;
import com.hollingsworth.arsnouveau.api.enchanting_apparatus.EnchantingApparatusRecipe;
import com.hollingsworth.arsnouveau.common.block.tile.ArcanePedestalTile;
import com.hollingsworth.arsnouveau.common.block.tile.EnchantingApparatusTile;
import com.hollingsworth.arsnouveau.common.block.tile.ImbuementTile;
import com.hollingsworth.arsnouveau.common.block.tile.ScribesTile;
import com.hollingsworth.arsnouveau.common.crafting.recipes.GlyphRecipe;
import com.hollingsworth.arsnouveau.common.crafting.recipes.ImbuementRecipe;
import com.sihenzhang.crockpot.base.FoodCategory;
import com.sihenzhang.crockpot.base.FoodValues;
import com.sihenzhang.crockpot.block.entity.CrockPotBlockEntity;
import com.sihenzhang.crockpot.recipe.FoodValuesDefinition;
import com.sihenzhang.crockpot.recipe.cooking.CrockPotCookingRecipe;
import com.sihenzhang.crockpot.recipe.cooking.requirement.RequirementCategoryMin;
import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.block.entity.GunSmithTableBlockEntity;
import com.tacz.guns.crafting.GunSmithTableIngredient;
import com.tacz.guns.crafting.GunSmithTableRecipe;
import com.tacz.guns.resource.filter.RecipeFilter;
import com.tacz.guns.resource.index.CommonBlockIndex;
import dev.shadowsoffire.apotheosis.adventure.Adventure;
import dev.shadowsoffire.apotheosis.adventure.affix.AffixHelper;
import dev.shadowsoffire.apotheosis.adventure.loot.LootRarity;
import dev.shadowsoffire.apotheosis.adventure.loot.RarityRegistry;
import dev.shadowsoffire.apotheosis.adventure.socket.gem.Gem;
import dev.shadowsoffire.apotheosis.adventure.socket.gem.GemRegistry;
import dev.xkmc.youkaishomecoming.content.pot.cooking.core.CookingBlockEntity;
import dev.xkmc.youkaishomecoming.content.pot.cooking.core.PotCookingRecipe;
import dev.xkmc.youkaishomecoming.content.pot.ferment.FermentationTankBlock;
import dev.xkmc.youkaishomecoming.content.pot.ferment.SimpleFermentationRecipe;
import dev.xkmc.youkaishomecoming.content.pot.moka.MokaMakerBlockEntity;
import dev.xkmc.youkaishomecoming.content.pot.moka.MokaRecipe;
import dev.xkmc.youkaishomecoming.content.pot.rack.DryingRackBlockEntity;
import dev.xkmc.youkaishomecoming.content.pot.rack.DryingRackRecipe;
import dev.xkmc.youkaishomecoming.content.pot.steamer.SteamerBlockEntity;
import dev.xkmc.youkaishomecoming.content.pot.steamer.SteamingRecipe;
import dev.xkmc.youkaishomecoming.content.pot.table.board.CuisineBoardBlockEntity;
import dev.xkmc.youkaishomecoming.content.pot.table.recipe.CuisineRecipe;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import org.junit.jupiter.api.Test;

/** Integrations II: each machine step of a recursive craft started from the plan screen's Execute. */
class IntegrationsIITest {
    /**
     * Each machine block is placed here.
     */
    static final BlockPos NEAR = new BlockPos(2, 64, 0);
    static final Item WHEAT = TestGame.item("h7:wheat"), FLOUR = TestGame.item("h7:flour"), STICK = TestGame.item("minecraft:stick");
    /**
     * One bare fluid shared by the water bucket and the fermentation recipe, so the bucket's
     * contents match what the recipe asks for.
     */
    static final Fluid WATER = new Fluid();
    /**
     * The bucket's properties name Items.f_42446_, and the fermentation test expects exactly one
     * of that item after the bucket is used.
     */
    static final Item WATER_BUCKET = TestGame.item("h7:water_bucket", new BucketItem(WATER, new Item.Properties().m_41495_(Items.f_42446_)));
    /**
     * A plain block with no block entity; it is placed with game.place.
     */
    static final Block GEM_TABLE = TestGame.block("apotheosis:gem_cutting_table", new Block());
    /**
     * A real FermentationTankBlock, so its OPEN state can be set when it is placed.
     */
    static final Block TANK = TestGame.block("youkaishomecoming:fermentation_tank", new FermentationTankBlock());
    /**
     * Each rarity carries its own material item, which the gem tests give or craft.
     */
    static final LootRarity COMMON = new LootRarity(TestGame.item("h7:common_mat")), RARE = new LootRarity(TestGame.item("h7:rare_mat")),
            EPIC = new LootRarity(TestGame.item("h7:epic_mat"));
    /**
     * RUBY spans COMMON to EPIC, so a COMMON ruby can go up to RARE. DULL spans COMMON to RARE, so
     * a RARE dull gem is already at its top and cannot be upgraded.
     */
    static final Gem RUBY = new Gem(COMMON, EPIC), DULL = new Gem(COMMON, RARE);

    static {
        // These ids form the segments of the gem cutting recipe ids used below, such as
        // ".../ruby/apotheosis/common/current".
        RarityRegistry.INSTANCE.register(new ResourceLocation("apotheosis:common"), COMMON);
        RarityRegistry.INSTANCE.register(new ResourceLocation("apotheosis:rare"), RARE);
        RarityRegistry.INSTANCE.register(new ResourceLocation("apotheosis:epic"), EPIC);
        GemRegistry.INSTANCE.register(new ResourceLocation("apotheosis:ruby"), RUBY);
        GemRegistry.INSTANCE.register(new ResourceLocation("apotheosis:dull"), DULL);
    }

    final TestGame game = TestGame.start("tacz", "apotheosis", "crockpot", "youkaishomecoming", "ars_nouveau", "aether");


    /** Plans count of the recipe, presses Execute and ticks until count of out is in the inventory (or a while passed). */
    void craft(String recipeId, int count, Item out, int expected) {
        assertNotNull(game.plan(recipeId, count), game.messages().toString());
        game.execute();
        // Ticks at most 3000 times and stops when the expected count is reached. The five extra
        // ticks let any late extra output arrive, so the exact count below would catch it.
        for (int i = 0; i < 3000 && game.count(out) < expected; i++) game.tick();
        game.tick(5);
        assertEquals(expected, game.count(out), game.messages().toString());
    }

    /** Plans and executes with no machine near: the machine's message arrives and the craft stops. */
    void craftWithoutMachine(String recipeId, String message) {
        assertNotNull(game.plan(recipeId, 1), game.messages().toString());
        game.execute();
        // Uses contains rather than an exact match, so formatted parts around the message text are
        // allowed.
        assertTrue(game.messages().stream().anyMatch(m -> m.contains(message)), game.messages().toString());
    }

    static String text(String key) {
        // Turns a translation key into the text players see, matching what the host messages
        // carry.
        return Component.m_237115_(key).getString();
    }

    /** flour is crafted from wheat: the recursive part every plan below has. */
    void flour(int wheat) {
        // One WHEAT makes one FLOUR, so the count of wheat given sets how much flour the plan can
        // make.
        game.shapeless("h7:flour", new ItemStack(FLOUR), WHEAT);
        game.give(WHEAT, wheat);
    }

    // ---- TACZ gun smith table

    final Item powder = TestGame.item("h7:gunpowder"), ammo = TestGame.item("tacz:ammo");

    void gunsmith() {
        flour(2);
        game.give(powder, 1);
        // One run takes 2 FLOUR and 1 powder and yields 4 ammo. flour(2) supplies exactly that
        // flour.
        game.recipe(new GunSmithTableRecipe(new ResourceLocation("tacz:ammo_9mm"), new ItemStack(ammo, 4), List.of(
                new GunSmithTableIngredient(Ingredient.m_43929_(FLOUR), 2), new GunSmithTableIngredient(Ingredient.m_43929_(powder), 1))));
        // Registers the default block's index with an empty filter.
        TimelessAPI.registerBlockIndex(DefaultAssets.DEFAULT_BLOCK_ID, new CommonBlockIndex(new RecipeFilter(Set.of(), Set.of())));
    }

    @Test
    void gunSmithTableTakesMaterialsAndGivesAmmo() {
        gunsmith();
        game.machine(NEAR, (pos, state) -> new GunSmithTableBlockEntity(pos, state, null));
        // Asks for 4 ammo, which is one run of the recipe.
        craft("tacz:ammo_9mm", 4, ammo, 4);
        // Both wheat became flour and the table took the flour and powder, so the three counts sum
        // to 0.
        assertEquals(0, game.count(WHEAT) + game.count(FLOUR) + game.count(powder));
    }

    @Test
    void gunSmithTableMissing() {
        gunsmith();
        craftWithoutMachine("tacz:ammo_9mm", "附近没有支持该配方的TACZ枪械工作台");
        // The flour step runs before the missing table stops the craft, so both FLOUR stay along
        // with the untouched powder.
        assertEquals(2, game.count(FLOUR));
        assertEquals(1, game.count(powder));
    }

    // ---- Apotheosis gem cutting

    static final String RUBY_UPGRADE = "craftflow:apotheosis_gem_cutting/apotheosis/ruby/apotheosis/common/current";

    void gemCutting() {
        // One FLOUR yields 3 COMMON materials, the amount the upgrade takes.
        game.shapeless("h7:common_mat", new ItemStack(COMMON.getMaterial(), 3), FLOUR);
        flour(1);
        game.give(Adventure.Items.GEM_DUST.get(), 1);
        // Two COMMON rubies are added straight to the inventory, and the upgrade leaves one gem.
        for (int i = 0; i < 2; i++) game.player.m_150109_().m_36054_(GemRegistry.createGemStack(RUBY, COMMON));
    }

    @Test
    void gemCuttingUpgradesGemRarity() {
        gemCutting();
        game.place(NEAR, GEM_TABLE);
        // Two gems in and one gem out, so the expected count is 1.
        craft(RUBY_UPGRADE, 1, Adventure.Items.GEM.get(), 1);
        ItemStack gem = game.player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(Adventure.Items.GEM.get())).findFirst().orElseThrow();
        // The remaining gem must now be RARE, one step above COMMON.
        assertEquals(new ResourceLocation("apotheosis:rare"), AffixHelper.getRarity(gem).getId());
        // The gem dust and the three crafted materials are all used up.
        assertEquals(0, game.count(Adventure.Items.GEM_DUST.get()) + game.count(COMMON.getMaterial()));
    }

    @Test
    void gemCuttingTableMissing() {
        gemCutting();
        craftWithoutMachine(RUBY_UPGRADE, text("message.craftflow.gem_cutting.machine_missing"));
        // Without the table the two gems stay, and the 3 materials crafted from flour are kept.
        assertEquals(2, game.count(Adventure.Items.GEM.get()));
        assertEquals(3, game.count(COMMON.getMaterial()));
    }

    @Test
    void gemAtItsMaxRarityIsNotOffered() {
        // Two DULL gems already at RARE, with dust, materials and a table all present. Only the
        // rarity cap can be what blocks the plan.
        game.player.m_150109_().m_36054_(GemRegistry.createGemStack(DULL, RARE));
        game.player.m_150109_().m_36054_(GemRegistry.createGemStack(DULL, RARE));
        game.give(Adventure.Items.GEM_DUST.get(), 2);
        game.give(RARE.getMaterial(), 3);
        game.place(NEAR, GEM_TABLE);
        // A null plan means the upgrade is not offered at all.
        assertNull(game.plan("craftflow:apotheosis_gem_cutting/apotheosis/dull/apotheosis/rare/current", 1));
    }

    // ---- CrockPot

    final Item meat = TestGame.item("h7:meat"), meatballs = TestGame.item("crockpot:meatballs");

    void crockPot() {
        // Each meat counts 1 toward MEAT. One FLOUR makes 4 meat, enough for the recipe's minimum
        // of 3.
        FoodValuesDefinition.register(meat, FoodValues.of(FoodCategory.MEAT, 1F));
        FoodValuesDefinition.register(FLOUR, FoodValues.of(FoodCategory.VEGGIE, 0.5F));
        game.shapeless("h7:meat", new ItemStack(meat, 4), FLOUR);
        flour(1);
        game.give(STICK, 1);
        game.recipe(new CrockPotCookingRecipe(new ResourceLocation("crockpot:meatballs"), 0,
                List.of(new RequirementCategoryMin(FoodCategory.MEAT, 3F)), new ItemStack(meatballs), 0, 40));
    }

    @Test
    void crockPotCooksTheMatchingIngredients() {
        crockPot();
        // The crock pot entity is built with 0 as its extra constructor argument.
        game.machine(NEAR, (pos, state) -> new CrockPotBlockEntity(pos, state, 0));
        craft("crockpot:meatballs", 1, meatballs, 1);
        // Both the meat and the STICK must be used by the cooking step.
        assertEquals(0, game.count(meat) + game.count(STICK));
    }

    @Test
    void crockPotMissing() {
        crockPot();
        craftWithoutMachine("crockpot:meatballs", text("message.craftflow.crockpot.machine_missing"));
        // The meat step ran before the refusal, so all 4 crafted meat remain.
        assertEquals(4, game.count(meat));
    }

    // ---- Youkai's Homecoming fermentation tank

    final Item koji = TestGame.item("h7:koji"), sake = TestGame.item("youkaishomecoming:sake");

    void fermentation() {
        flour(1);
        game.give(koji, 1);
        game.give(WATER_BUCKET, 1);
        // FLOUR and koji with 1000 of WATER make sake; no fluid comes out.
        game.recipe(new SimpleFermentationRecipe(new ResourceLocation("youkaishomecoming:sake"), List.of(Ingredient.m_43929_(FLOUR),
                Ingredient.m_43929_(koji)), new FluidStack(WATER, 1000), List.of(new ItemStack(sake)), FluidStack.EMPTY, 40));
    }

    @Test
    void fermentationTankFermentsInputsAndFluid() {
        fermentation();
        // Sets the tank block with OPEN true directly in the level.
        game.level.m_46597_(NEAR, TANK.m_49966_().m_61124_(FermentationTankBlock.OPEN, true));
        craft("youkaishomecoming:sake", 1, sake, 1);
        // The koji and the full bucket are used, and the item named in the bucket's properties is
        // left behind once.
        assertEquals(0, game.count(koji) + game.count(WATER_BUCKET));
        assertEquals(1, game.count(Items.f_42446_));
    }

    @Test
    void fermentationTankMissing() {
        fermentation();
        craftWithoutMachine("youkaishomecoming:sake", text("message.craftflow.fermentation.machine_missing"));
        // 1 FLOUR, 1 koji and 1 bucket all stay, for a total of 3.
        assertEquals(3, game.count(FLOUR) + game.count(koji) + game.count(WATER_BUCKET));
    }

    // ---- Youkai's Homecoming cooking machines (through CookingIntegration)

    final Item cup = TestGame.item("h7:cup"), coffee = TestGame.item("youkaishomecoming:coffee"), dish = TestGame.item("youkaishomecoming:dish"),
            bun = TestGame.item("youkaishomecoming:bun"), jerky = TestGame.item("youkaishomecoming:jerky"), sushi = TestGame.item("youkaishomecoming:sushi"),
            rice = TestGame.item("h7:rice"), fish = TestGame.item("h7:fish");

    @Test
    void mokaPotBrewsIntoACup() {
        flour(1);
        game.give(cup, 1);
        // The cup given is the recipe's container, and brewing uses it up.
        game.recipe(new MokaRecipe(new ResourceLocation("youkaishomecoming:coffee"), List.of(Ingredient.m_43929_(FLOUR)), new ItemStack(coffee), new ItemStack(cup), 40));
        game.machine(NEAR, MokaMakerBlockEntity::new);
        craft("youkaishomecoming:coffee", 1, coffee, 1);
        assertEquals(0, game.count(cup));
    }

    @Test
    void cookingPotCooksADish() {
        // Two wheat make the two FLOUR the pot recipe lists.
        flour(2);
        game.recipe(new PotCookingRecipe(new ResourceLocation("youkaishomecoming:dish"), List.of(Ingredient.m_43929_(FLOUR), Ingredient.m_43929_(FLOUR)),
                new ItemStack(dish), ItemStack.f_41583_, 40));
        game.machine(NEAR, CookingBlockEntity::new);
        craft("youkaishomecoming:dish", 1, dish, 1);
    }

    @Test
    void steamerSteamsFood() {
        flour(1);
        game.recipe(new SteamingRecipe(new ResourceLocation("youkaishomecoming:bun"), List.of(Ingredient.m_43929_(FLOUR)), new ItemStack(bun), ItemStack.f_41583_, 40));
        game.machine(NEAR, SteamerBlockEntity::new);
        craft("youkaishomecoming:bun", 1, bun, 1);
    }

    @Test
    void dryingRackDriesFood() {
        flour(1);
        game.recipe(new DryingRackRecipe(new ResourceLocation("youkaishomecoming:jerky"), List.of(Ingredient.m_43929_(FLOUR)), new ItemStack(jerky), ItemStack.f_41583_, 40));
        game.machine(NEAR, DryingRackBlockEntity::new);
        craft("youkaishomecoming:jerky", 1, jerky, 1);
    }

    @Test
    void cuisineBoardLaysOutADish() {
        flour(1);
        game.give(fish, 1);
        // The rice made from flour is what the cuisine recipe names by its id "h7:rice".
        game.shapeless("h7:rice", new ItemStack(rice), FLOUR);
        game.recipe(new CuisineRecipe(new ResourceLocation("youkaishomecoming:sushi"), new ResourceLocation("h7:rice"), List.of(Ingredient.m_43929_(fish)), new ItemStack(sushi)));
        game.machine(NEAR, CuisineBoardBlockEntity::new);
        craft("youkaishomecoming:sushi", 1, sushi, 1);
        // The fish and the crafted rice are both laid out on the board.
        assertEquals(0, game.count(fish) + game.count(rice));
    }

    @Test
    void youkaiCookingMachineMissing() {
        flour(1);
        game.recipe(new SteamingRecipe(new ResourceLocation("youkaishomecoming:bun"), List.of(Ingredient.m_43929_(FLOUR)), new ItemStack(bun), ItemStack.f_41583_, 40));
        // Keeps only the text before the first '%' and trims it, so the formatted argument inside
        // the message does not affect the match.
        craftWithoutMachine("youkaishomecoming:bun", text("message.craftflow.cooking.machine_missing").split("%")[0].trim());
        // The flour step finished before the missing steamer stopped the craft.
        assertEquals(1, game.count(FLOUR));
    }

    // ---- Ars Nouveau

    final Item book = TestGame.item("h7:book"), gem = TestGame.item("h7:source_gem"), tome = TestGame.item("ars_nouveau:tome"),
            lapis = TestGame.item("h7:lapis"), focus = TestGame.item("h7:focus"), glyph = TestGame.item("ars_nouveau:glyph"),
            water = TestGame.item("h7:water_in_bucket", new Item(new Item.Properties().m_41495_(Items.f_42446_)));

    /**
     * Puts n pedestals in a row two blocks off on z, starting one block before NEAR on x.
     */
    void pedestals(int n) {
        for (int i = 0; i < n; i++) game.machine(NEAR.m_7918_(i - 1, 0, 2), ArcanePedestalTile::new);
    }

    @Test
    void enchantingApparatusCraftsFromReagentAndPedestals() {
        // The book is the reagent; FLOUR and water go on pedestals. Three pedestals give a spare
        // beyond the two items.
        flour(1);
        game.give(book, 1);
        game.give(water, 1);
        game.recipe(new EnchantingApparatusRecipe(new ResourceLocation("ars_nouveau:tome"), Ingredient.m_43929_(book),
                List.of(Ingredient.m_43929_(FLOUR), Ingredient.m_43929_(water)), new ItemStack(tome)));
        game.machine(NEAR, EnchantingApparatusTile::new);
        pedestals(3);
        craft("ars_nouveau:tome", 1, tome, 1);
        assertEquals(0, game.count(book) + game.count(water));
        // water's properties name Items.f_42446_, and that item is left once after the craft.
        assertEquals(1, game.count(Items.f_42446_));
    }

    @Test
    void imbuementChamberImbuesAndGivesPedestalItemsBack() {
        flour(1);
        game.give(focus, 1);
        game.recipe(new ImbuementRecipe(new ResourceLocation("ars_nouveau:source_gem"), Ingredient.m_43929_(FLOUR),
                List.of(Ingredient.m_43929_(focus)), new ItemStack(gem)));
        game.machine(NEAR, ImbuementTile::new);
        pedestals(1);
        craft("ars_nouveau:source_gem", 1, gem, 1);
        // Pedestal items are handed back after imbuement, so the focus is still there.
        assertEquals(1, game.count(focus));
    }

    @Test
    void scribesTableWritesAGlyph() {
        flour(1);
        game.give(lapis, 1);
        // The glyph recipe's last argument is 3, and the assertion expects 2 levels after starting
        // from the 5 passed here.
        game.player.m_6756_(5);
        game.recipe(new GlyphRecipe(new ResourceLocation("ars_nouveau:glyph"), List.of(Ingredient.m_43929_(FLOUR), Ingredient.m_43929_(lapis)), new ItemStack(glyph), 3));
        game.machine(NEAR, ScribesTile::new);
        craft("ars_nouveau:glyph", 1, glyph, 1);
        assertEquals(2, game.player.hostExperienceLevel());
    }

    @Test
    void arsMachineMissing() {
        flour(1);
        game.give(focus, 1);
        game.recipe(new ImbuementRecipe(new ResourceLocation("ars_nouveau:source_gem"), Ingredient.m_43929_(FLOUR),
                List.of(Ingredient.m_43929_(focus)), new ItemStack(gem)));
        craftWithoutMachine("ars_nouveau:source_gem", text("message.craftflow.ars.machine_missing"));
        // One FLOUR and one focus remain after the refusal, for a total of 2.
        assertEquals(2, game.count(FLOUR) + game.count(focus));
    }

    // ---- Aether freezer and altar

    final Item icestone = TestGame.item("h7:icestone"), ice = TestGame.item("aether:ice_thing"), ambrosium = TestGame.item("h7:ambrosium"),
            enchanted = TestGame.item("aether:enchanted_thing");

    void freezer() {
        flour(1);
        game.give(icestone, 1);
        // icestone gets an entry of 500 in the freezer's map, and the freezer test expects it to
        // be used up.
        FreezerBlockEntity.getFreezingMap().put(icestone, 500);
        game.recipe(new FreezingRecipe(new ResourceLocation("aether:ice_thing"), Ingredient.m_43929_(FLOUR), new ItemStack(ice), 40));
    }

    @Test
    void freezerFreezes() {
        freezer();
        game.machine(NEAR, FreezerBlockEntity::new);
        craft("aether:ice_thing", 1, ice, 1);
        assertEquals(0, game.count(icestone));
    }

    @Test
    void altarEnchants() {
        flour(1);
        game.give(ambrosium, 1);
        // ambrosium gets an entry of 500 in the altar's map, and the test expects it to be used
        // up.
        AltarBlockEntity.getEnchantingMap().put(ambrosium, 500);
        game.recipe(new EnchantingRecipe(new ResourceLocation("aether:enchanted_thing"), Ingredient.m_43929_(FLOUR), new ItemStack(enchanted), 40));
        game.machine(NEAR, AltarBlockEntity::new);
        craft("aether:enchanted_thing", 1, enchanted, 1);
        assertEquals(0, game.count(ambrosium));
    }

    @Test
    void freezerMissing() {
        freezer();
        craftWithoutMachine("aether:ice_thing", text("message.craftflow.freezer.machine_missing"));
        // The crafted FLOUR and the unused icestone both remain, for a total of 2.
        assertEquals(2, game.count(FLOUR) + game.count(icestone));
    }
}
