/*
 * Links crafting plans to two Wizards Reborn machines, the arcane workbench and the arcane
 * iterator, with pedestals. createEntry turns either recipe type into a plan entry, and the
 * preview handlers check the player's inventory, backpacks and optional network before sending a
 * preview. The execute paths re-check the recipe and the machine, pull each ingredient from those
 * sources, and place it in workbench slots or on pedestals. They then trigger the machine with
 * wissenWandFunction and register an AsyncSpecialOutputTracker expectation that ends once
 * startCraft turns false. If any step fails, the items already placed go back to storage;
 * enchantment iterator recipes also need a book on the main pedestal.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import mod.maxbogomol.fluffy_fur.common.network.BlockEntityUpdate;
import mod.maxbogomol.wizards_reborn.common.block.arcane_iterator.ArcaneIteratorBlockEntity;
import mod.maxbogomol.wizards_reborn.common.block.arcane_pedestal.ArcanePedestalBlockEntity;
import mod.maxbogomol.wizards_reborn.common.block.arcane_workbench.ArcaneWorkbenchBlockEntity;
import mod.maxbogomol.wizards_reborn.common.recipe.ArcaneIteratorRecipe;
import mod.maxbogomol.wizards_reborn.common.recipe.ArcaneWorkbenchRecipe;
import mod.maxbogomol.wizards_reborn.registry.common.item.WizardsRebornItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.Level;

/**
 * Wizards Reborn 法术集成层：处理奥术工作台 (ArcaneWorkbenchRecipe) 和奥术迭代器 (ArcaneIteratorRecipe)。
 */
public class WizardsRebornIntegration {

    /**
     * The instanceof sits inside a NoClassDefFoundError catch, so a recipe class that cannot be
     * loaded at runtime yields false instead of an error escaping to the caller.
     */
    public static boolean isArcaneIteratorRecipe(Recipe<?> recipe) {
        try {
            return recipe instanceof ArcaneIteratorRecipe;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /** 判断迭代器配方是否为附魔类型。 */
    private static boolean isEnchantmentRecipe(ArcaneIteratorRecipe recipe, Level level) {
        // A recipe counts as an enchantment recipe only when its m_8043_ stack reports m_41619_
        // and it carries a plain or arcane enchantment. Any exception gives false, so createEntry,
        // collectNeededItems and execute then take the standard path without a book.
        try {
            ItemStack out = recipe.m_8043_(level.m_9598_());
            return out.m_41619_() && (recipe.hasEnchantment() || recipe.hasArcaneEnchantment());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The arcane flag is tested first, so a recipe with both flags asks for the arcane book. With
     * neither flag the f_41583_ stack comes back, and callers test it with m_41619_ before adding
     * it to a list.
     */
    private static ItemStack getInputBookForRecipe(ArcaneIteratorRecipe recipe) {
        try {
            if (recipe.hasArcaneEnchantment()) return new ItemStack(WizardsRebornItems.ARCANE_ENCHANTED_BOOK.get());
            if (recipe.hasEnchantment()) return new ItemStack(Items.f_42517_);
        } catch (NoClassDefFoundError ignored) {}
        return ItemStack.f_41583_;
    }

    /**
     * The arcane case returns the same bare arcane book as the input side. The plain case builds
     * an f_42690_ stack holding the recipe's enchantment at level 1, whatever level the
     * enchantment could reach.
     */
    private static ItemStack getOutputBookForRecipe(ArcaneIteratorRecipe recipe) {
        try {
            if (recipe.hasArcaneEnchantment()) return new ItemStack(WizardsRebornItems.ARCANE_ENCHANTED_BOOK.get());
            if (recipe.hasEnchantment()) {
                ItemStack book = new ItemStack(Items.f_42690_);
                EnchantedBookItem.m_41153_(book, new EnchantmentInstance(recipe.getEnchantment(), 1));
                return book;
            }
        } catch (NoClassDefFoundError ignored) {}
        return ItemStack.f_41583_;
    }

    /**
     * Only iterator recipes give a stack here; any other type gives f_41583_. When the recipe's
     * own result reports m_41619_, the book from getOutputBookForRecipe is used, which is itself
     * f_41583_ if the recipe has no enchantment flag.
     */
    public static ItemStack getOutputItem(Recipe<?> recipe, Level level) {
        if (recipe instanceof ArcaneIteratorRecipe ai) {
            ItemStack out = ai.m_8043_(level.m_9598_());
            return out.m_41619_() ? getOutputBookForRecipe(ai) : out.m_41777_();
        }
        return ItemStack.f_41583_;
    }

    /**
     * Builds the preview list: the input book first, when the recipe is an enchantment recipe,
     * then one count-1 stack per ingredient, taken from the first entry of m_43908_. Ingredients
     * with no entries, or whose first entry reports m_41619_, are left out, so the list can be
     * shorter than the ingredient list.
     */
    private static List<ItemStack> collectNeededItems(ArcaneIteratorRecipe recipe, Level level) {
        List<ItemStack> needed = new ArrayList<>();
        if (isEnchantmentRecipe(recipe, level)) {
            ItemStack book = getInputBookForRecipe(recipe);
            if (!book.m_41619_()) needed.add(book);
        }
        for (Ingredient ingredient : recipe.m_7527_()) {
            ItemStack[] stacks = ingredient.m_43908_();
            if (stacks.length > 0 && !stacks[0].m_41619_()) {
                needed.add(stacks[0].m_255036_(1));
            }
        }
        return needed;
    }
    // === Arcane Workbench ===

    public static boolean isArcaneWorkbenchRecipe(Recipe<?> recipe) {
        // Uses the same NoClassDefFoundError guard as isArcaneIteratorRecipe.
        try {
            return recipe instanceof ArcaneWorkbenchRecipe;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /** 统一计划创建入口：根据配方类型构建 SpecialRecipeEntry。 */
    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        // Every requirement has count 1. For iterator recipes the book requirement, when present,
        // comes before the ingredients, matching the order collectNeededItems and execute use.
        List<IngredientRequirement> requirements = new ArrayList<>();
        ItemStack output;
        if (recipe instanceof ArcaneWorkbenchRecipe aw) {
            for (Ingredient ingredient : aw.m_7527_()) {
                if (!ingredient.m_43947_()) {
                    requirements.add(IngredientRequirement.of(ingredient, 1));
                }
            }
            output = getArcaneWorkbenchOutput(aw, level);
        } else {
            // Recipes of any other type get no entry, and null is returned.
            if (!(recipe instanceof ArcaneIteratorRecipe ai)) return null;
            if (isEnchantmentRecipe(ai, level)) {
                ItemStack book = getInputBookForRecipe(ai);
                if (!book.m_41619_()) {
                    requirements.add(IngredientRequirement.of(Ingredient.m_43927_(book), 1));
                }
            }
            for (Ingredient ingredient : ai.m_7527_()) {
                if (!ingredient.m_43947_()) {
                    requirements.add(IngredientRequirement.of(ingredient, 1));
                }
            }
            output = getOutputItem(ai, level);
        }
        // Returning null here also covers an iterator recipe whose result reports m_41619_ and
        // which has no enchantment flag, since getOutputItem then gives f_41583_.
        if (output.m_41619_()) return null;
        // inputs keeps only display stacks that are not m_41619_, so it can hold fewer stacks than
        // requirements; the full requirement list is still passed on for planning.
        List<ItemStack> inputs = requirements.stream()
            .map(IngredientRequirement::displayStack)
            .filter(stack -> !stack.m_41619_()).toList();
        return new CraftingPlanManager.SpecialRecipeEntry(recipe.m_6423_(), output, inputs, requirements);
    }

    /**
     * Shared by createEntry and executeWorkbench, so the plan entry's output and the stack the
     * tracker waits for come from the same call.
     */
    public static ItemStack getArcaneWorkbenchOutput(ArcaneWorkbenchRecipe recipe, Level level) {
        return recipe.m_8043_(level.m_9598_()).m_41777_();
    }

    // === 奥术工作台：预览 / 执行 ===

    public static void handleWorkbenchPreview(ServerPlayer player, ResourceLocation recipeId,
                                               Recipe<?> recipe, boolean sourceSelected,
                                               @Nullable Object selectedNetwork) {
        // Checks run in a fixed order: recipe type, an idle workbench, then wissen. The first
        // failure sends a preview error and stops, so readiness is computed only when a usable
        // workbench exists.
        if (!(recipe instanceof ArcaneWorkbenchRecipe aw)) {
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.wizards.recipe_type_error");
            return;
        }

        // idleOnly is true, so a workbench that is crafting or still holds items is passed over.
        ArcaneWorkbenchBlockEntity wb = findWorkbench(player, true);
        if (wb == null) {
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.wizards.workbench_missing_machine");
            return;
        }
        // The error carries the required amount first and the workbench's amount second; for
        // example, a recipe needing 500 at a workbench holding 300 reports 500 and 300.
        if (wb.getWissen() < aw.getWissen()) {
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.wizards.workbench_wissen_shortage", aw.getWissen(), wb.getWissen());
            return;
        }

        // ready starts true and can only turn false. Each ingredient that does not report m_43947_
        // is tested for one unit against the same dryAvailable listing.
        boolean ready = true;
        List<ItemStack> ingredientTemplates = new ArrayList<>();
        var backpacks = MaterialSources.getBackpackHandlers(player);
        List<ItemStack> dryAvailable = SpecialRecipeHelper.listAllAvailableStacks(player.m_150109_(), backpacks, selectedNetwork);
        for (Ingredient ingredient : aw.m_7527_()) {
            if (ingredient.m_43947_()) continue;
            ItemStack[] matches = ingredient.m_43908_();
            // Ingredients without matching stacks still count toward ready but add no template to
            // the preview.
            if (matches.length > 0) ingredientTemplates.add(matches[0].m_41777_());
            if (!SpecialRecipeHelper.checkIngredientDryStacks(ingredient, 1, dryAvailable)) ready = false;
        }
        // Per-item counts over the same sources go to sendSpecialPreviewWithRecursion along with
        // the templates.
        Map<Item, Integer> available = SpecialRecipeHelper.countAllAvailable(
            player.m_150109_(), backpacks, selectedNetwork);
        SpecialRecipeHelper.sendSpecialPreviewWithRecursion(
            player, recipeId, ingredientTemplates, available, selectedNetwork,
            player.m_284548_(), sourceSelected, ready);
    }

    /**
     * Wireless use is allowed exactly when a network was selected.
     */
    public static void executeWorkbench(ServerPlayer player, ResourceLocation recipeId, @Nullable Object selectedNetwork) {
        executeWorkbench(player, recipeId, selectedNetwork, selectedNetwork != null);
    }

    private static void executeWorkbench(ServerPlayer player, ResourceLocation recipeId, @Nullable Object selectedNetwork, boolean allowWireless) {
        // The recipe is looked up again by id on the player's level; an unknown id gives null,
        // which fails the type check below.
        Recipe<?> recipe = player.m_284548_().m_7465_().m_44043_(recipeId).orElse(null);
        if (!(recipe instanceof ArcaneWorkbenchRecipe aw)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.not_workbench_recipe");
            return;
        }
        // The machine and wissen checks repeat those of the preview, because the world can change
        // between the preview and execution.
        ArcaneWorkbenchBlockEntity wb = findWorkbench(player, true);
        if (wb == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.workbench_missing_machine");
            return;
        }
        if (wb.getWissen() < aw.getWissen()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.workbench_wissen_shortage", aw.getWissen(), wb.getWissen());
            return;
        }
        Inventory inv = player.m_150109_();
        var backpacks = MaterialSources.getBackpackHandlers(player);
        // extracted is passed to every extractIngredient call, so earlier extractions are visible
        // to later ones. actualPlaced records each extracted stack so it can be returned on
        // failure.
        Map<Item, Integer> extracted = new HashMap<>();
        List<ItemStack> actualPlaced = new ArrayList<>();
        try {
            // The slot check runs before any extraction, so this early return has nothing to give
            // back.
            if (aw.m_7527_().size() > wb.itemHandler.getSlots()) {
                SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.workbench_slots");
                return;
            }
            // Slot index follows ingredient index, so skipped empty ingredients leave their slot
            // untouched: ingredients [A, empty, B] fill slot 0 with A and slot 2 with B.
            for (int i = 0; i < aw.m_7527_().size(); i++) {
                Ingredient ingredient = aw.m_7527_().get(i);
                if (ingredient.m_43947_()) continue;
                ItemStack extractedStack = SpecialRecipeHelper.extractIngredient(
                    ingredient, inv, extracted, backpacks, selectedNetwork, CraftingPlanManager.isIngredientNbtExact(ingredient));
                // The slots hold m_41777_ of each extracted stack, while actualPlaced holds the
                // stacks themselves. Returning actualPlaced and then clearing every slot leaves
                // each item in only one place.
                if (extractedStack.m_41619_()) {
                    for (ItemStack placed : actualPlaced) SpecialRecipeHelper.returnToBestStorage(player, selectedNetwork, placed);
                    for (int j = 0; j < wb.itemHandler.getSlots(); j++)
                        wb.itemHandler.setStackInSlot(j, ItemStack.f_41583_);
                    SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.workbench_missing", SpecialRecipeHelper.getIngredientName(ingredient));
                    return;
                }
                actualPlaced.add(extractedStack);
                wb.itemHandler.setStackInSlot(i, extractedStack.m_41777_());
            }
            // wissenWandFunction triggers the workbench. m_6596_ follows, and when the block
            // entity has a level, m_7260_ runs with flag 3 at its position.
            wb.wissenWandFunction();
            wb.m_6596_();
            if (wb.m_58904_() != null) {
                wb.m_58904_().m_7260_(wb.m_58899_(), wb.m_58900_(), wb.m_58900_(), 3);
            }
            ItemStack expectedOutput = getArcaneWorkbenchOutput(aw, player.m_284548_());
            // The tracker gets the workbench position, the expected stack, the network, the
            // wireless flag and a limit of 6000. Its condition becomes true once wb.startCraft is
            // false.
            AsyncSpecialOutputTracker.expectWhen(player, wb.m_58899_(), expectedOutput,
                selectedNetwork, allowWireless, 6000, () -> !wb.startCraft);
            SpecialRecipeHelper.sendSuccess(player, "message.craftflow.wizards.workbench_started", expectedOutput.m_41786_());
        } catch (RuntimeException e) {
            for (ItemStack placed : actualPlaced)
                SpecialRecipeHelper.returnToBestStorage(player, selectedNetwork, placed);
            // 清空已放置的物品
            for (int i = 0; i < wb.itemHandler.getSlots(); i++)
                wb.itemHandler.setStackInSlot(i, ItemStack.f_41583_);
            CraftFlow.LOGGER.error("[WizardsReborn] arcane workbench execution failed for {}", recipeId, e);
            SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.workbench_start_failed");
        }
    }

    /**
     * When the wireless binding reports applicable, its value is returned as is and the nearby
     * search does not run. With idleOnly false, both filters accept any workbench.
     */
    @Nullable
    private static ArcaneWorkbenchBlockEntity findWorkbench(ServerPlayer player, boolean idleOnly) {
        var binding = WirelessMachineBinding.lookup(player, ArcaneWorkbenchBlockEntity.class,
            wb -> !idleOnly || isWorkbenchEmpty(wb));
        if (binding.applicable()) return binding.value();
        return SpecialRecipeHelper.findClosestNearby(player, ArcaneWorkbenchBlockEntity.class, 8, 4,
            wb -> !idleOnly || isWorkbenchEmpty(wb));
    }
    /**
     * Idle means startCraft is false, both wissen counters are 0, and output slot 0 and every
     * input slot report m_41619_.
     */
    private static boolean isWorkbenchEmpty(ArcaneWorkbenchBlockEntity wb) {
        if (wb.startCraft || wb.wissenInCraft != 0 || wb.wissenIsCraft != 0) return false;
        if (!wb.itemOutputHandler.getStackInSlot(0).m_41619_()) return false;
        for (int i = 0; i < wb.itemHandler.getSlots(); i++) {
            if (!wb.itemHandler.getStackInSlot(i).m_41619_()) return false;
        }
        return true;
    }
    // === 奥术迭代器：预览 / 执行 ===

    private static int countNonEmpty(List<Ingredient> ingredients) {
        int n = 0;
        for (Ingredient ing : ingredients) if (!ing.m_43947_()) n++;
        return n;
    }

    /**
     * Unlike the workbench, only the nearby search is used. The filter already requires isWorks,
     * no running craft, and slot 0 of every pedestal reporting m_41619_, so a null result covers
     * all of these cases.
     */
    @Nullable
    private static ArcaneIteratorBlockEntity findIterator(ServerPlayer player) {
        return SpecialRecipeHelper.findClosestNearby(player, ArcaneIteratorBlockEntity.class, 8, 4,
            iterator -> iterator.isWorks() && !iterator.startCraft && iterator.getPedestals().stream()
                .allMatch(p -> p.getItemHandler().m_8020_(0).m_41619_()));
    }

    /**
     * Every placement goes through here, so each pedestal change is followed by a
     * BlockEntityUpdate packet.
     */
    private static void placeOnPedestal(ArcanePedestalBlockEntity pedestal, ItemStack stack) {
        pedestal.getItemHandler().m_6836_(0, stack);
        BlockEntityUpdate.packet(pedestal);
    }

    /**
     * placed and pedestals are parallel: index i names the stack put on pedestal i, so pedestals
     * must be at least as long as placed. Whatever the pedestal holds now is returned; if it is
     * empty, a copy of the recorded stack is returned instead.
     */
    private static void rollback(List<ItemStack> placed, List<ArcanePedestalBlockEntity> pedestals,
                                  ServerPlayer player, @Nullable Object network) {
        for (int i = 0; i < placed.size(); i++) {
            ArcanePedestalBlockEntity p = pedestals.get(i);
            ItemStack actual = p.getItemHandler().m_8020_(0).m_41777_();
            p.getItemHandler().m_6836_(0, ItemStack.f_41583_);
            BlockEntityUpdate.packet(p);
            SpecialRecipeHelper.returnToBestStorage(player, network, actual.m_41619_() ? placed.get(i).m_41777_() : actual);
        }
    }

    /**
     * Any exception from the preview is logged and sent to the player as a preview error carrying
     * the exception message.
     */
    public static void handlePreview(ServerPlayer player, ResourceLocation recipeId,
                                      Recipe<?> recipe, boolean sourceSelected,
                                      @Nullable Object selectedNetwork) {
        try {
            handlePreviewInternal(player, recipeId, recipe, sourceSelected, selectedNetwork);
        } catch (Exception e) {
            CraftFlow.LOGGER.error("[WizardsReborn] handlePreview FAILED", e);
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.wizards.iterator_preview_failed", e.getMessage());
        }
    }

    /**
     * Unlike the workbench preview, no machine is looked up here, so the preview can report ready
     * when no iterator is nearby.
     */
    private static void handlePreviewInternal(ServerPlayer player, ResourceLocation recipeId,
                                               Recipe<?> recipe, boolean sourceSelected,
                                               @Nullable Object selectedNetwork) {
        if (!(recipe instanceof ArcaneIteratorRecipe ai)) {
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.wizards.recipe_type_error");
            return;
        }

        Inventory inv = player.m_150109_();
        var backpacks = MaterialSources.getBackpackHandlers(player);
        Map<Item, Integer> available = SpecialRecipeHelper.countAllAvailable(inv, backpacks, selectedNetwork);
        List<ItemStack> neededItems = collectNeededItems(ai, player.m_284548_());
        // Readiness compares the collectNeededItems list, with the book first, against one listing
        // of every available stack.
        boolean ready = SpecialRecipeHelper.checkNeededStacksDry(neededItems, SpecialRecipeHelper.listAllAvailableStacks(inv, backpacks, selectedNetwork));
        SpecialRecipeHelper.sendSpecialPreviewWithRecursion(
            player, recipeId, neededItems, available, selectedNetwork,
            player.m_284548_(), sourceSelected, ready);
    }

    /**
     * The network is resolved from allowWireless, and that same flag is used for both wireless and
     * remote output.
     */
    public static void execute(ServerPlayer player, ResourceLocation recipeId, boolean allowWireless) {
        execute(player, recipeId, SpecialRecipeHelper.getNetwork(player, allowWireless, null), allowWireless, allowWireless);
    }

    /**
     * Both flags are true exactly when a network was given.
     */
    public static void execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object selectedNetwork) {
        execute(player, recipeId, selectedNetwork, selectedNetwork != null, selectedNetwork != null);
    }

    public static void execute(ServerPlayer player, ResourceLocation recipeId,
                                @Nullable Object selectedNetwork, boolean allowWireless,
                                boolean outputRemote) {
        Level level = player.m_284548_();
        Recipe<?> recipe = level.m_7465_().m_44043_(recipeId).orElse(null);
        // For workbench recipes, outputRemote becomes the workbench's allowWireless argument.
        if (recipe instanceof ArcaneWorkbenchRecipe) {
            // Workbench recipes also come through this entry point, and the output flag is
            // passed on as the workbench's wireless flag.
            executeWorkbench(player, recipeId, selectedNetwork, outputRemote);
            return;
        }
        if (recipe instanceof ArcaneIteratorRecipe ai) {
            // An iterator is searched for only after the recipe type is confirmed.
            ArcaneIteratorBlockEntity iterator = findIterator(player);
            if (iterator == null) {
                SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.iterator_missing");
                return;
            }
            if (!iterator.isWorks()) {
                SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.iterator_base_missing");
                return;
            }
            // The wand is required before anything is inspected or moved.
            if (!SpecialRecipeHelper.hasWissenWand(player, selectedNetwork)) {
                SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.wand_missing");
                return;
            }

            boolean isEnchant = isEnchantmentRecipe(ai, level);
            List<Ingredient> ingredients = ai.m_7527_();
            ArcanePedestalBlockEntity mainPedestal = iterator.getMainPedestal();
            List<ArcanePedestalBlockEntity> allPedestals = iterator.getPedestals();

            // The main pedestal must exist and be empty before any item moves.
            if (mainPedestal == null) {
                SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.main_pedestal_missing");
                return;
            }
            if (!mainPedestal.getItemHandler().m_8020_(0).m_41619_()) {
                SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.main_pedestal_occupied");
                return;
            }

            int nonEmpty = countNonEmpty(ingredients);
            // In an enchantment recipe the book takes the main pedestal, so every ingredient needs
            // a surrounding pedestal; otherwise the first ingredient takes the main one. With 4
            // non-empty ingredients, 4 and 3 pedestals are needed; with 0, Math.max keeps the
            // count at 0.
            int requiredSurrounding = isEnchant ? nonEmpty : Math.max(0, nonEmpty - 1);

            // Surrounding pedestals are the empty ones other than the main pedestal, which is
            // compared by identity.
            List<ArcanePedestalBlockEntity> surrounding = new ArrayList<>();
            for (ArcanePedestalBlockEntity p : allPedestals) {
                if (p == mainPedestal) continue;
                if (p.getItemHandler().m_8020_(0).m_41619_()) surrounding.add(p);
            }
            if (surrounding.size() < requiredSurrounding) {
                // The error carries the required count first and the count of empty pedestals
                // found second.
                SpecialRecipeHelper.sendError(player, "message.craftflow.goety.pedestals_needed", requiredSurrounding, surrounding.size());
                return;
            }

            // ---- dry run ----
            Inventory inv = player.m_150109_();
            var backpacks = MaterialSources.getBackpackHandlers(player);
            // The dry run checks every input against one listing before anything is extracted, so
            // the common shortages stop here with nothing to roll back.
            List<ItemStack> dryAvailable = SpecialRecipeHelper.listAllAvailableStacks(inv, backpacks, selectedNetwork);
            if (isEnchant) {
                ItemStack needed = getInputBookForRecipe(ai);
                if (!needed.m_41619_() && !SpecialRecipeHelper.checkStackDry(needed, 1, dryAvailable)) {
                    SpecialRecipeHelper.sendError(player, "message.craftflow.material.missing", needed.m_41786_());
                    return;
                }
            }
            for (Ingredient ing : ingredients) {
                if (ing.m_43947_()) continue;
                if (!SpecialRecipeHelper.checkIngredientDryStacks(ing, 1, dryAvailable)) {
                    SpecialRecipeHelper.sendError(player, "message.craftflow.material.missing", SpecialRecipeHelper.getIngredientName(ing));
                    return;
                }
            }
            CraftFlow.LOGGER.info("[WizardsReborn] dry run passed, nonEmpty={}, surrounding={}", nonEmpty, requiredSurrounding);

            // actualPlaced and usedPedestals always grow together, which keeps the index pairing
            // that rollback relies on.
            Map<Item, Integer> extracted = new HashMap<>();
            List<ItemStack> actualPlaced = new ArrayList<>();
            List<ArcanePedestalBlockEntity> usedPedestals = new ArrayList<>();

            try {
                // ---- place items ----
                if (isEnchant) {
                    // === Enchantment path ===
                    ItemStack needed = getInputBookForRecipe(ai);
                    // The book is found by the item of the needed book. If none is found, the
                    // return needs no rollback because nothing has been placed yet.
                    ItemStack book = SpecialRecipeHelper.findItemInSources(needed.m_41720_(), inv, backpacks, selectedNetwork);
                    if (book.m_41619_()) {
                        SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.book_missing");
                        return;
                    }
                    placeOnPedestal(mainPedestal, book);
                    actualPlaced.add(book);
                    usedPedestals.add(mainPedestal);

                    // pi stays below the count of non-empty ingredients, and the earlier size
                    // check makes surrounding at least that long, so each get(pi) is in range.
                    int pi = 0;
                    for (Ingredient ing : ingredients) {
                        if (ing.m_43947_()) continue;
                        ItemStack extractedItem = SpecialRecipeHelper.extractIngredient(
                            ing, inv, extracted, backpacks, selectedNetwork, CraftingPlanManager.isIngredientNbtExact(ing));
                        if (extractedItem.m_41619_()) {
                            rollback(actualPlaced, usedPedestals, player, selectedNetwork);
                            SpecialRecipeHelper.sendError(player, "message.craftflow.material.catalyst_missing", SpecialRecipeHelper.getIngredientName(ing));
                            return;
                        }
                        placeOnPedestal(surrounding.get(pi), extractedItem);
                        actualPlaced.add(extractedItem);
                        usedPedestals.add(surrounding.get(pi));
                        pi++;
                    }
                } else {
                    // === Standard path ===
                    if (nonEmpty == 0) {
                        SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.recipe_empty");
                        return;
                    }
                    // mi marks whether the main pedestal is taken: [A, empty, B, C] puts A on the
                    // main pedestal, B on surrounding 0 and C on surrounding 1.
                    int mi = 0, pi = 0;
                    for (Ingredient ing : ingredients) {
                        if (ing.m_43947_()) continue;
                        ItemStack extractedItem = SpecialRecipeHelper.extractIngredient(
                            ing, inv, extracted, backpacks, selectedNetwork, CraftingPlanManager.isIngredientNbtExact(ing));
                        if (extractedItem.m_41619_()) {
                            rollback(actualPlaced, usedPedestals, player, selectedNetwork);
                            SpecialRecipeHelper.sendError(player, "message.craftflow.material.missing", SpecialRecipeHelper.getIngredientName(ing));
                            return;
                        }
                        if (mi == 0) {
                            placeOnPedestal(mainPedestal, extractedItem);
                            actualPlaced.add(extractedItem);
                            usedPedestals.add(mainPedestal);
                            mi = 1;
                        } else {
                            placeOnPedestal(surrounding.get(pi), extractedItem);
                            actualPlaced.add(extractedItem);
                            usedPedestals.add(surrounding.get(pi));
                            pi++;
                        }
                    }
                }

                // ---- validate output & start ----
                List<ItemStack> resultList = iterator.getItemsResult(Optional.of(ai));
                if (resultList.isEmpty() || resultList.get(0).m_41619_()) {
                    rollback(actualPlaced, usedPedestals, player, selectedNetwork);
                    SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.iterator_output_invalid");
                    return;
                }
                ItemStack expectedOutput = resultList.get(0).m_41777_();

                // startCraft is read right after the wand call; if it is still false, the placed
                // items are returned and nothing is tracked.
                iterator.wissenWandFunction();
                iterator.m_6596_();

                if (!iterator.startCraft) {
                    rollback(actualPlaced, usedPedestals, player, selectedNetwork);
                    SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.iterator_start_failed");
                    return;
                }

                // Tracking is tied to the main pedestal's position and uses outputRemote rather
                // than allowWireless.
                AsyncSpecialOutputTracker.expectWhen(player, mainPedestal.m_58899_(), expectedOutput,
                    selectedNetwork, outputRemote, 6000,
                    () -> !iterator.startCraft);

                // The success message names the expected output; the enchantment name and then the
                // recipe id are the fallbacks, in that order.
                String displayName;
                if (!expectedOutput.m_41619_()) {
                    displayName = expectedOutput.m_41786_().getString();
                } else if (isEnchant && ai.hasEnchantment()) {
                    displayName = ai.getEnchantment().m_44700_(1).getString();
                } else if (isEnchant && ai.hasArcaneEnchantment()) {
                    displayName = ai.getArcaneEnchantment().getFullname(1).getString();
                } else {
                    displayName = recipeId.toString();
                }
                SpecialRecipeHelper.sendSuccess(player, "message.craftflow.wizards.iterator_started", displayName);
            } catch (Exception e) {
                CraftFlow.LOGGER.error("[WizardsReborn] execute FAILED", e);
                rollback(actualPlaced, usedPedestals, player, selectedNetwork);
                SpecialRecipeHelper.sendError(player, "message.craftflow.execution.failed", e.getMessage());
            }
            // The iterator path always ends here, so it never reaches the error below.
            return;
        }

        // Reached for an unknown id or a recipe that is neither a workbench nor an iterator
        // recipe.
        SpecialRecipeHelper.sendError(player, "message.craftflow.wizards.not_iterator_recipe");
    }
}
