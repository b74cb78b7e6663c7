/*
 * Treats gem-cutting rarity upgrades as plannable recipes and carries them out without opening the
 * cutting table's menu. rebuildSpecs goes through each registered gem and each rarity from the
 * minimum up to, but not including, the maximum. For each upgradable pair it records up to three
 * variants that differ only in the upgrade material, keyed by synthetic craftflow ids.
 * collectEntries and createFinalEntry turn these specs into plan entries. execute pulls two gems,
 * dust and material from the player's storages, lets the table's RarityUpgrade logic validate them
 * and produce the result, then returns leftovers. The static SPECS map is shared state, so every
 * method that reads or rebuilds it is synchronized on the class; createFinalEntry and execute
 * rebuild it only when it is empty.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import dev.shadowsoffire.apotheosis.advancements.AdvancementTriggers;
import dev.shadowsoffire.apotheosis.adventure.Adventure;
import dev.shadowsoffire.apotheosis.adventure.affix.AffixHelper;
import dev.shadowsoffire.apotheosis.adventure.loot.LootRarity;
import dev.shadowsoffire.apotheosis.adventure.loot.RarityRegistry;
import dev.shadowsoffire.apotheosis.adventure.socket.gem.Gem;
import dev.shadowsoffire.apotheosis.adventure.socket.gem.GemInstance;
import dev.shadowsoffire.apotheosis.adventure.socket.gem.GemRegistry;
import dev.shadowsoffire.apotheosis.adventure.socket.gem.cutting.GemCuttingMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.StrictNBTIngredient;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

public final class ApotheosisGemCuttingIntegration {
    private static final String PREFIX = "apotheosis_gem_cutting/";
    /**
     * Half-width of the cube scanned for a table: 8 each way on all three axes gives 17 by 17 by
     * 17, or 4913 positions.
     */
    private static final int SEARCH_RADIUS = 8;
    private static final ResourceLocation TABLE = ResourceLocation.fromNamespaceAndPath("apotheosis", "gem_cutting_table");
    /**
     * A LinkedHashMap, so iterating SPECS follows the order in which rebuildSpecs put the specs
     * in.
     */
    private static final Map<ResourceLocation, Spec> SPECS = new LinkedHashMap<>();

    private ApotheosisGemCuttingIntegration() {}

    /**
     * One upgrade variant: the gem at its starting rarity, dust and material stacks whose counts
     * are the amounts required, and the gem at the next rarity as output.
     */
    private record Spec(ResourceLocation id, ItemStack gem, ItemStack dust, ItemStack upgradeItem, ItemStack output) {}

    /**
     * Recognises the gem-cutting category's recipe object by its exact class name only.
     */
    public static boolean isJeiRecipe(Object recipe) {
        return recipe != null && recipe.getClass().getName().equals(
                "dev.shadowsoffire.apotheosis.adventure.compat.GemCuttingCategory$GemCuttingRecipe");
    }

    /**
     * Maps such a recipe object to the id of its "current" variant, reading its private gem field
     * by reflection. An invalid unsocketed gem, or any reflective or cast failure, gives null.
     */
    @Nullable
    public static ResourceLocation getJeiRecipeId(Object recipe) {
        if (!isJeiRecipe(recipe)) return null;
        try {
            GemInstance gemInstance = GemInstance.unsocketed((ItemStack) field(recipe, "gem"));
            if (!gemInstance.isValidUnsocketed()) return null;
            ResourceLocation gemKey = gemInstance.gem().getId();
            ResourceLocation rarityKey = gemInstance.rarity().getId();
            return id(gemKey, rarityKey, "current");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Rebuilds the specs on every call, so the entries match the registries at that moment. The
     * gem requirement has count 2 because one upgrade uses two identical gems, while the dust and
     * material counts come from the spec's stacks.
     */
    public static synchronized List<CraftingPlanManager.SpecialRecipeEntry> collectEntries(Level level) {
        rebuildSpecs();
        List<CraftingPlanManager.SpecialRecipeEntry> result = new ArrayList<>();
        for (Spec spec : SPECS.values()) {
            List<IngredientRequirement> requirements = List.of(
                    IngredientRequirement.of(StrictNBTIngredient.of(spec.gem()), 2),
                    IngredientRequirement.of(Ingredient.m_43927_(spec.dust()), spec.dust().m_41613_()),
                    IngredientRequirement.of(Ingredient.m_43927_(spec.upgradeItem()), spec.upgradeItem().m_41613_())
            );
            result.add(new CraftingPlanManager.SpecialRecipeEntry(
                    spec.id(), spec.output().m_41777_(),
                    requirements.stream().map(IngredientRequirement::displayStack).toList(),
                    requirements));
        }
        return result;
    }

    @Nullable
    public static synchronized CraftingPlanManager.SpecialRecipeEntry createFinalEntry(ResourceLocation recipeId, Level level) {
        // Ids outside the craftflow namespace or the prefix are refused before SPECS is read, and
        // the map is filled on first use.
        if (!handlesId(recipeId, level)) return null;
        if (SPECS.isEmpty()) rebuildSpecs();
        Spec spec = SPECS.get(recipeId);
        if (spec == null) return null;
        List<IngredientRequirement> requirements = List.of(
                IngredientRequirement.of(StrictNBTIngredient.of(spec.gem()), 2),
                IngredientRequirement.of(Ingredient.m_43927_(spec.dust()), spec.dust().m_41613_()),
                IngredientRequirement.of(Ingredient.m_43927_(spec.upgradeItem()), spec.upgradeItem().m_41613_())
        );
        return new CraftingPlanManager.SpecialRecipeEntry(
                spec.id(), spec.output().m_41777_(),
                requirements.stream().map(IngredientRequirement::displayStack).toList(),
                requirements);
    }

    /**
     * Checks only the namespace and the path prefix. level is unused, and a matching id need not
     * exist in SPECS.
     */
    public static boolean handlesId(ResourceLocation recipeId, Level level) {
        return recipeId.m_135827_().equals("craftflow")
                && recipeId.m_135815_().startsWith(PREFIX);
    }

    /**
     * Performs the upgrade without putting any items into the table, so the table only has to be
     * found, either bound or within range. Nothing is returned, and the outcome reaches the player
     * as a message or through recordExecutionOutput.
     */
    public static synchronized void execute(ServerPlayer player, ResourceLocation recipeId,
                                            @Nullable Object network,
                                            boolean includeOptionalStorages, boolean outputRemote) {
        if (SPECS.isEmpty()) rebuildSpecs();
        Spec spec = SPECS.get(recipeId);
        if (spec == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.gem_cutting.not_recipe");
            return;
        }
        BlockPos table = findTable(player);
        if (table == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.gem_cutting.machine_missing");
            return;
        }

        List<IItemHandler> backpacks = MaterialSources.getBackpackHandlers(player);
        List<ItemStack> undo = new ArrayList<>();
        StrictNBTIngredient gem = StrictNBTIngredient.of(spec.gem());

        // The four stacks are pulled in the order RarityUpgrade takes them. Extraction goes on
        // even after one fails, and every unit pulled so far sits in undo, so one rollback covers
        // a partial failure.
        ItemStack gemA = extract(gem, 1, player, backpacks, network, includeOptionalStorages, undo);
        ItemStack dust = extract(Ingredient.m_43927_(spec.dust()), spec.dust().m_41613_(), player, backpacks, network, includeOptionalStorages, undo);
        ItemStack gemB = extract(gem, 1, player, backpacks, network, includeOptionalStorages, undo);
        ItemStack material = extract(Ingredient.m_43927_(spec.upgradeItem()), spec.upgradeItem().m_41613_(), player, backpacks, network, includeOptionalStorages, undo);
        if (gemA.m_41619_() || dust.m_41619_() || gemB.m_41619_() || material.m_41619_()) {
            rollback(player, network, undo);
            SpecialRecipeHelper.sendError(player, "message.craftflow.material.extract_failed");
            return;
        }

        GemCuttingMenu.RarityUpgrade upgrade = new GemCuttingMenu.RarityUpgrade();
        // The table's own rule decides validity, so a spec that no longer matches the current gem
        // data is refused and everything extracted is returned.
        if (!upgrade.matches(gemA, dust, gemB, material)) {
            rollback(player, network, undo);
            SpecialRecipeHelper.sendError(player, "message.craftflow.gem_cutting.validation_failed");
            return;
        }

        // getResult is taken before decrementInputs reduces the input stacks. Afterwards whatever
        // is left of the four stacks goes back to storage, and undo is not used on this path.
        ItemStack output = upgrade.getResult(gemA, dust, gemB, material);
        upgrade.decrementInputs(gemA, dust, gemB, material);
        returnRemainder(player, network, gemA, dust, gemB, material);
        // The advancement gets the rarity id read back from the produced output.
        AdvancementTriggers.GEM_CUT.trigger(player, output, AffixHelper.getRarity(output).getId());
        SpecialRecipeHelper.recordExecutionOutput(player, output.m_41777_());
    }

    /**
     * Each call starts from an empty map, so gems or rarities gone from the registries drop out of
     * the specs.
     */
    private static synchronized void rebuildSpecs() {
        SPECS.clear();
        LootRarity min = RarityRegistry.getMinRarity().get();
        LootRarity max = RarityRegistry.getMaxRarity().get();
        for (Gem gem : GemRegistry.INSTANCE.getValues()) {
            // The loop stops before max, so max is never a starting rarity.
            for (LootRarity rarity = min; rarity != max; rarity = rarity.next()) {
                // Skips rarities the gem clamps to a different value, meaning that gem does not
                // exist at that rarity, and the gem's own max rarity, which cannot be upgraded.
                if (gem.clamp(rarity) != rarity || gem.clamp(rarity.next()) == rarity) continue;
                addSpecs(gem, rarity, min);
            }
        }
    }

    /**
     * The variants differ only in material. "previous" needs 9 of the previous rarity's material
     * and exists only above min. "current" needs 3 of this rarity's material. "next" needs 1 of
     * the next rarity's material, unless the next rarity's key path is "ancient". The dust count
     * is GemCuttingMenu.getDustCost of the starting rarity, and a gem or rarity without a registry
     * key adds nothing.
     */
    private static void addSpecs(Gem gem, LootRarity rarity, LootRarity min) {
        ResourceLocation gemKey = GemRegistry.INSTANCE.getKey(gem);
        ResourceLocation rarityKey = RarityRegistry.INSTANCE.getKey(rarity);
        if (gemKey == null || rarityKey == null) return;
        ItemStack gemStack = GemRegistry.createGemStack(gem, rarity);
        ItemStack output = GemRegistry.createGemStack(gem, rarity.next());
        ItemStack dust = new ItemStack(Adventure.Items.GEM_DUST.get(), GemCuttingMenu.getDustCost(rarity));
        if (rarity != min) {
            addSpec(gemKey, rarityKey, "previous", gemStack, dust,
                    new ItemStack(rarity.prev().getMaterial(), 9), output);
        }
        addSpec(gemKey, rarityKey, "current", gemStack, dust,
                new ItemStack(rarity.getMaterial(), 3), output);
        ResourceLocation afterKey = RarityRegistry.INSTANCE.getKey(rarity.next());
        if (afterKey == null || !afterKey.m_135815_().equals("ancient")) {
            addSpec(gemKey, rarityKey, "next", gemStack, dust,
                    new ItemStack(rarity.next().getMaterial(), 1), output);
        }
    }

    private static void addSpec(ResourceLocation gemKey, ResourceLocation rarityKey, String kind,
                                ItemStack gem, ItemStack dust, ItemStack material, ItemStack output) {
        ResourceLocation id = id(gemKey, rarityKey, kind);
        // Each stack goes through m_41777_ before it is stored, and a second put with the same id
        // replaces the earlier spec.
        SPECS.put(id, new Spec(id, gem.m_41777_(), dust.m_41777_(), material.m_41777_(), output.m_41777_()));
    }

    /**
     * Builds the id from both keys and the variant: gem a:b, rarity c:d and kind current give
     * craftflow:PREFIX + a/b/c/d/current, which handlesId then recognises by namespace and prefix.
     */
    private static ResourceLocation id(ResourceLocation gemKey, ResourceLocation rarityKey, String kind) {
        return ResourceLocation.fromNamespaceAndPath("craftflow",
                PREFIX + gemKey.m_135827_() + "/" + gemKey.m_135815_() + "/"
                        + rarityKey.m_135827_() + "/" + rarityKey.m_135815_() + "/" + kind);
    }

    /**
     * Reads a field declared on the object's own class, not an inherited one, bypassing access
     * checks.
     */
    @Nullable
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Pulls amount items one extraction at a time, with a fresh reserved map per call, and merges
     * them into one stack. A failed extraction, or a unit that does not combine under
     * ItemStack.m_150942_, makes it return empty. Each unit is added to undo before the merge
     * check, so with amount 3 and a mismatched third unit it returns empty with 3 stacks in undo.
     */
    private static ItemStack extract(Ingredient ingredient, int amount, ServerPlayer player,
                                     List<IItemHandler> backpacks, @Nullable Object network,
                                     boolean includeOptionalStorages, List<ItemStack> undo) {
        ItemStack all = ItemStack.f_41583_;
        Map<net.minecraft.world.item.Item, Integer> reserved = new HashMap<>();
        for (int i = 0; i < amount; i++) {
            ItemStack stack = SpecialRecipeHelper.extractIngredient(ingredient, player.m_150109_(),
                    reserved, backpacks, network, CraftingPlanManager.isIngredientNbtExact(ingredient), includeOptionalStorages);
            if (stack.m_41619_()) return ItemStack.f_41583_;
            undo.add(stack);
            if (all.m_41619_()) all = stack.m_41777_();
            else if (ItemStack.m_150942_(all, stack)) all.m_41769_(stack.m_41613_());
            else return ItemStack.f_41583_;
        }
        return all;
    }

    @Nullable
    private static BlockPos findTable(ServerPlayer player) {
        WirelessMachineBinding.BlockLookup bound = WirelessMachineBinding.lookupBlockPosition(player, TABLE);
        // A binding that applies wins outright and its position is returned. Otherwise the cube is
        // scanned, and the first position whose block's registry key equals TABLE is returned.
        if (bound.applicable()) return bound.pos();
        ServerLevel level = player.m_284548_();
        BlockPos center = player.m_20183_();
        for (int x = -SEARCH_RADIUS; x <= SEARCH_RADIUS; x++) {
            for (int y = -SEARCH_RADIUS; y <= SEARCH_RADIUS; y++) {
                for (int z = -SEARCH_RADIUS; z <= SEARCH_RADIUS; z++) {
                    BlockPos pos = center.m_7918_(x, y, z);
                    if (TABLE.equals(ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_()))) return pos;
                }
            }
        }
        return null;
    }

    /**
     * Sends a copy of each non-empty leftover back to storage.
     */
    private static void returnRemainder(ServerPlayer player, @Nullable Object network, ItemStack... stacks) {
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) {
                SpecialRecipeHelper.returnToBestStorage(player, network, stack.m_41777_());
            }
        }
    }

    /**
     * Sends a copy of each non-empty extracted stack back to storage. It runs only on the failure
     * paths, before any input is consumed.
     */
    private static void rollback(ServerPlayer player, @Nullable Object network, List<ItemStack> undo) {
        for (ItemStack stack : undo) {
            if (!stack.m_41619_()) SpecialRecipeHelper.returnToBestStorage(player, network, stack.m_41777_());
        }
    }
}
