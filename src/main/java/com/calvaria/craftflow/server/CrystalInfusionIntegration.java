/*
 * Connects the crafting planner to crystal infusion recipes. It turns such a recipe into a plan
 * entry, answers preview requests, and runs a craft by placing ingredients on arcane pedestals
 * around a prepared crystal and starting it. Execution runs in a fixed order: find a suitable
 * crystal, check for the wand, count empty pedestals, dry-check every ingredient against a
 * snapshot of available stacks, and only then extract and place items. Extracted items and their
 * pedestals are tracked in two parallel lists, so an extraction failure part-way through can undo
 * the placements already made.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import mod.maxbogomol.fluffy_fur.common.network.BlockEntityUpdate;
import mod.maxbogomol.wizards_reborn.api.crystalritual.CrystalRitual;
import mod.maxbogomol.wizards_reborn.common.block.arcane_pedestal.ArcanePedestalBlockEntity;
import mod.maxbogomol.wizards_reborn.common.block.crystal.CrystalBlockEntity;
import mod.maxbogomol.wizards_reborn.common.block.runic_pedestal.RunicPedestalBlockEntity;
import mod.maxbogomol.wizards_reborn.common.recipe.CrystalInfusionRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

public class CrystalInfusionIntegration {

    /**
     * The instanceof check itself can throw NoClassDefFoundError when CrystalInfusionRecipe cannot
     * be loaded at runtime, and that case is reported as false instead of propagating.
     */
    public static boolean isCrystalInfusionRecipe(Recipe<?> recipe) {
        try {
            return recipe instanceof CrystalInfusionRecipe;
        } catch (NoClassDefFoundError ignored) {
            return false;
        }
    }

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        // Any other recipe type yields null.
        if (!(recipe instanceof CrystalInfusionRecipe crystalInfusionRecipe)) return null;

        List<IngredientRequirement> requirements = new ArrayList<>();
        // Each ingredient whose m_43947_ is false becomes a requirement with count 1 and the
        // others are left out, so three such ingredients plus one skipped one give three
        // requirements.
        for (Ingredient ingredient : crystalInfusionRecipe.m_7527_()) {
            if (!ingredient.m_43947_()) {
                requirements.add(IngredientRequirement.of(ingredient, 1));
            }
        }

        ItemStack result = crystalInfusionRecipe.m_8043_(level.m_9598_());
        // No entry is made when the result stack is flagged by m_41619_ or when every ingredient
        // was skipped.
        if (result.m_41619_() || requirements.isEmpty()) return null;

        // Display stacks come from the requirements, dropping any flagged by m_41619_, so needed
        // can be shorter than requirements.
        List<ItemStack> needed = requirements.stream()
                .map(IngredientRequirement::displayStack)
                .filter(stack -> !stack.m_41619_())
                .toList();
        return new CraftingPlanManager.SpecialRecipeEntry(crystalInfusionRecipe.m_6423_(), result.m_41777_(), needed, requirements);
    }

    /**
     * Builds the preview list from the first of each ingredient's m_43908_ stacks, resized with
     * m_255036_(1). An ingredient with no such stack, or whose first stack is flagged by m_41619_,
     * adds nothing.
     */
    private static List<ItemStack> collectNeededItems(CrystalInfusionRecipe recipe) {
        List<ItemStack> needed = new ArrayList<>();
        for (Ingredient ingredient : recipe.m_7527_()) {
            ItemStack[] matching = ingredient.m_43908_();
            if (matching.length > 0 && !matching[0].m_41619_()) {
                needed.add(matching[0].m_255036_(1));
            }
        }
        return needed;
    }

    @Nullable
    private static CrystalBlockEntity findCrystalSetup(ServerPlayer player) {
        return SpecialRecipeHelper.findClosestNearby(player, CrystalBlockEntity.class, 8, 4, crystal -> {
            if (crystal.startRitual) return false;
            if (crystal.cooldown > 0) return false;
            if (crystal.getCrystalItem().m_41619_()) return false;
            // The crystal must sit on a runic pedestal holding the crystal infusion plate
            Object below = player.m_284548_().m_7702_(crystal.m_58899_().m_7495_());
            if (below instanceof RunicPedestalBlockEntity runicPedestal) {
                if (!runicPedestal.hasRunicPlate()) return false;
                CrystalRitual ritual = runicPedestal.getCrystalRitual();
                return ritual != null && ritual.getId().equals("wizards_reborn:crystal_infusion");
            }
            return false;
        });
    }

    /**
     * Keeps the arcane pedestals in the crystal's ritual area whose slot 0 stack is flagged by
     * m_41619_. With no ritual the list is empty, so execute then reports too few pedestals for
     * any recipe with at least one counted ingredient.
     */
    private static List<ArcanePedestalBlockEntity> findEmptyPedestals(Level level, CrystalBlockEntity crystal) {
        CrystalRitual ritual = crystal.getCrystalRitual();
        if (ritual == null) return new ArrayList<>();
        var area = ritual.getArea(crystal);
        List<ArcanePedestalBlockEntity> pedestals = CrystalRitual.getPedestalsWithArea(level, crystal.m_58899_(), area);
        List<ArcanePedestalBlockEntity> empty = new ArrayList<>();
        for (ArcanePedestalBlockEntity pedestal : pedestals) {
            var itemHandler = pedestal.getItemHandler();
            if (itemHandler.m_8020_(0).m_41619_()) empty.add(pedestal);
        }
        return empty;
    }

    /**
     * Any exception from the inner work is logged and turned into a preview error that carries the
     * exception message, so the player still gets a reply.
     */
    public static void handlePreview(ServerPlayer player, ResourceLocation recipeId, Recipe<?> recipe, boolean useStorage, @Nullable Object network) {
        try {
            handlePreviewInternal(player, recipeId, recipe, useStorage, network);
        } catch (Exception ex) {
            CraftFlow.LOGGER.error("[CrystalInfusion] handlePreview FAILED", ex);
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.crystal.preview_failed", ex.getMessage());
        }
    }

    /**
     * Totals and the dry check both draw on the player inventory, the backpack handlers and the
     * network when one is given. canCraftWithActiveMaterials is passed to the preview sender along
     * with the totals.
     */
    private static void handlePreviewInternal(ServerPlayer player, ResourceLocation recipeId, Recipe<?> recipe, boolean useStorage, @Nullable Object network) {
        if (!(recipe instanceof CrystalInfusionRecipe crystalInfusionRecipe)) {
            SpecialRecipeHelper.sendPreviewError(player, "配方类型错误");
            return;
        }

        Inventory inventory = player.m_150109_();
        var backpackHandlers = MaterialSources.getBackpackHandlers(player);
        var totalAvailable = SpecialRecipeHelper.countAllAvailable(inventory, backpackHandlers, network);

        List<ItemStack> needed = collectNeededItems(crystalInfusionRecipe);
        boolean canCraftWithActiveMaterials = SpecialRecipeHelper.checkNeededStacksDry(needed, SpecialRecipeHelper.listAllAvailableStacks(inventory, backpackHandlers, network));

        SpecialRecipeHelper.sendSpecialPreviewWithRecursion(
            player, recipeId, needed, totalAvailable, network, player.m_284548_(), useStorage, canCraftWithActiveMaterials
        );
    }

    /**
     * Resolves the network from useStorage through getNetwork and delegates to the network-based
     * overload.
     */
    public static void execute(ServerPlayer player, ResourceLocation recipeId, boolean useStorage) {
        execute(player, recipeId, SpecialRecipeHelper.getNetwork(player, useStorage, null));
    }

    public static void execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network) {
        // An unknown id resolves to null and fails the instanceof test below, which gives the same
        // error as a wrong recipe type.
        Recipe<?> recipe = player.m_284548_().m_7465_().m_44043_(recipeId).orElse(null);
        if (!(recipe instanceof CrystalInfusionRecipe crystalInfusionRecipe)) {
            SpecialRecipeHelper.sendError(player, "不是水晶灌注配方");
            return;
        }

        CrystalBlockEntity crystal = findCrystalSetup(player);
        if (crystal == null) {
            SpecialRecipeHelper.sendError(player, "附近没有配置水晶灌注的水晶（需要符文基座+水晶灌注石板+水晶）");
            return;
        }

        if (!SpecialRecipeHelper.hasWissenWand(player, network)) {
            SpecialRecipeHelper.sendError(player, "没有秘韵法杖");
            return;
        }

        ServerLevel level = player.m_284548_();
        List<ArcanePedestalBlockEntity> emptyPedestals = findEmptyPedestals(level, crystal);
        // Empty ingredients are not counted, as the loop below fills only the others.
        int ingredientCount = (int) crystalInfusionRecipe.m_7527_().stream().filter(ingredient -> !ingredient.m_43947_()).count();
        // Example: with three counted ingredients and only two empty pedestals, the
        // pedestals-needed message is sent with 3 and 2 and no item is moved.
        if (emptyPedestals.size() < ingredientCount) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.crystal.pedestals_needed", ingredientCount, emptyPedestals.size());
            return;
        }

        Inventory inventory = player.m_150109_();
        var backpackHandlers = MaterialSources.getBackpackHandlers(player);
        // This snapshot serves only the dry run, because extractIngredient later reads the sources
        // directly.
        List<ItemStack> available = SpecialRecipeHelper.listAllAvailableStacks(inventory, backpackHandlers, network);

        // Every counted ingredient is checked for one unit before anything is extracted, so a
        // plain shortage stops here without moving items.
        for (Ingredient ingredient : crystalInfusionRecipe.m_7527_()) {
            if (ingredient.m_43947_()) continue;
            if (!SpecialRecipeHelper.checkIngredientDryStacks(ingredient, 1, available)) {
                SpecialRecipeHelper.sendError(player, "message.craftflow.material.missing", SpecialRecipeHelper.getIngredientName(ingredient));
                return;
            }
        }

        CraftFlow.LOGGER.info("[CrystalInfusion] dry run passed, ingredients={}, light={}", ingredientCount, crystalInfusionRecipe.getLight());

        // usedByHandler is shared by all extractIngredient calls of this craft. insertedItems and
        // usedPedestals grow together, with index i of one matching index i of the other, and
        // rollback relies on that.
        Map usedByHandler = new HashMap<>();
        List<ItemStack> insertedItems = new ArrayList<>();
        List<ArcanePedestalBlockEntity> usedPedestals = new ArrayList<>();
        int pedestalIndex = 0;

        for (Ingredient ingredient : crystalInfusionRecipe.m_7527_()) {
            if (ingredient.m_43947_()) continue;
            // The exact-NBT flag is decided per ingredient by
            // CraftingPlanManager.isIngredientNbtExact.
            ItemStack extracted = SpecialRecipeHelper.extractIngredient(ingredient, inventory, usedByHandler, backpackHandlers, network, CraftingPlanManager.isIngredientNbtExact(ingredient));
            if (extracted.m_41619_()) {
                // Extraction can still fail after the dry run, so everything placed so far is
                // pulled back before the error is sent.
                rollback(insertedItems, usedPedestals, player, network);
                SpecialRecipeHelper.sendError(player, "message.craftflow.material.missing", SpecialRecipeHelper.getIngredientName(ingredient));
                return;
            }

            // pedestalIndex stays within emptyPedestals because the count check above ensured one
            // empty pedestal per counted ingredient.
            ArcanePedestalBlockEntity pedestal = emptyPedestals.get(pedestalIndex++);
            var itemHandler = pedestal.getItemHandler();
            itemHandler.m_6836_(0, extracted);
            // Sends the pedestal's new contents out through BlockEntityUpdate.packet.
            BlockEntityUpdate.packet(pedestal);
            insertedItems.add(extracted);
            usedPedestals.add(pedestal);
        }

        // Runs only once every ingredient is on a pedestal. The result is computed again only to
        // supply the name and light value in the success message.
        crystal.wissenWandFunction();
        crystal.m_6596_();
        ItemStack result = crystalInfusionRecipe.m_8043_(level.m_9598_());
        SpecialRecipeHelper.sendSuccess(player, "message.craftflow.crystal.started", result.m_41786_(), crystalInfusionRecipe.getLight());
    }

    /**
     * For each placed item, takes what the pedestal now holds, or the extracted stack when the
     * slot is flagged by m_41619_. It then clears the slot, syncs the pedestal and returns the
     * item. Both lists must have equal length and matching order.
     */
    private static void rollback(List<ItemStack> inserted, List<ArcanePedestalBlockEntity> pedestals, ServerPlayer player, @Nullable Object network) {
        for (int i = 0; i < inserted.size(); i++) {
            ItemStack insertedItem = pedestals.get(i).getItemHandler().m_8020_(0);
            ItemStack copy = insertedItem.m_41619_() ? inserted.get(i).m_41777_() : insertedItem.m_41777_();
            pedestals.get(i).getItemHandler().m_6836_(0, ItemStack.f_41583_);
            BlockEntityUpdate.packet(pedestals.get(i));
            SpecialRecipeHelper.returnToBestStorage(player, network, copy);
        }
    }
}
