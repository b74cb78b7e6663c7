/*
 * Handles Wizards Reborn crystallizer recipes by using the block entity's own fields and methods
 * directly. createEntry builds a planner entry in which each ingredient needs one item.
 * handlePreview checks the first choice of each ingredient against every available source and
 * sends a preview. execute finds an idle crystallizer and checks for a wand and materials. It then
 * fills the machine's slots in order and starts it through its wand function, registering output
 * trackers that wait for the craft to end. Any failure after items are placed hands them back to
 * storage through rollback.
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

import mod.maxbogomol.wizards_reborn.common.block.wissen_crystallizer.WissenCrystallizerBlockEntity;
import mod.maxbogomol.wizards_reborn.common.recipe.WissenCrystallizerRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

/**
 * 法力凝环配方处理
 * 直接使用 WissenCrystallizerBlockEntity 的原生 API
 */
public class WissenCrystallizerIntegration {
    
    /**
     * Resolving the recipe class for instanceof can throw NoClassDefFoundError when the mod is
     * absent, and that case is reported as not a crystallizer recipe.
     */
    public static boolean isWissenCrystallizerRecipe(Recipe<?> recipe) {
        try {
            return recipe instanceof WissenCrystallizerRecipe;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }
    
    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!(recipe instanceof WissenCrystallizerRecipe crystalRecipe)) {
            return null;
        }
        // Ingredients dropped by the skip test at the top of the loop are left out, and every kept
        // ingredient needs one item.
        List<IngredientRequirement> inputs = new ArrayList<>();
        for (Ingredient ing : crystalRecipe.m_7527_()) {
            if (ing.m_43947_()) continue;
            inputs.add(IngredientRequirement.of(ing, 1));
        }
        // A recipe whose output is empty gets no entry at all.
        ItemStack output = crystalRecipe.m_8043_(level.m_9598_()).m_41777_();
        if (output.m_41619_()) {
            return null;
        }
        // Empty display stacks are filtered out, so displayInputs can be shorter than inputs.
        List<ItemStack> displayInputs = inputs.stream()
                .map(IngredientRequirement::displayStack)
                .filter(stack -> !stack.m_41619_())
                .toList();
        return new CraftingPlanManager.SpecialRecipeEntry(
            crystalRecipe.m_6423_(), output, displayInputs, inputs);
    }
    
    /**
     * Takes the first choice of each ingredient at count 1, and drops ingredients with no choices
     * or an empty first choice. This filter differs from the skip test used in createEntry and
     * execute.
     */
    private static List<ItemStack> collectNeededItems(WissenCrystallizerRecipe recipe) {
        List<ItemStack> needed = new ArrayList<>();
        for (Ingredient ing : recipe.m_7527_()) {
            ItemStack[] items = ing.m_43908_();
            if (items.length > 0 && !items[0].m_41619_()) {
                needed.add(items[0].m_255036_(1));
            }
        }
        return needed;
    }

    /**
     * A crystallizer counts as idle when it is not crafting, has a wissenIsCraft value of 0 and
     * its item handler passes the emptiness check. A bound machine is final when the binding
     * applies; otherwise the closest nearby match with the same idle test is used.
     */
    @Nullable
    private static WissenCrystallizerBlockEntity findCrystallizer(ServerPlayer player) {
        var lookup = WirelessMachineBinding.lookup(
                player,
                WissenCrystallizerBlockEntity.class,
                be -> !be.startCraft
                        && be.wissenIsCraft == 0
                        && be.getItemHandler().m_7983_());
        if (lookup.applicable()) {
            return lookup.value();
        }
        return SpecialRecipeHelper.findClosestNearby(
                player,
                WissenCrystallizerBlockEntity.class,
                8,
                4,
                be -> !be.startCraft
                        && be.wissenIsCraft == 0
                        && be.getItemHandler().m_7983_());
    }
    
    /**
     * Any Exception from the preview is logged and sent to the player as a preview error that
     * includes the exception message.
     */
    public static void handlePreview(ServerPlayer player, ResourceLocation recipeId, Recipe<?> recipe, boolean bypassLimit, @Nullable Object network) {
        try {
            handlePreviewInternal(player, recipeId, recipe, bypassLimit, network);
        } catch (Exception e) {
            CraftFlow.LOGGER.error("[WissenCrystallizer] handlePreview FAILED", e);
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.wissen.preview_failed", e.getMessage());
        }
    }
    
    /**
     * canProcess is a dry check only: the same stack list is read and nothing is extracted.
     */
    private static void handlePreviewInternal(ServerPlayer player, ResourceLocation recipeId, Recipe<?> recipe, boolean bypassLimit, @Nullable Object network) {
        if (!(recipe instanceof WissenCrystallizerRecipe crystalRecipe)) {
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.wissen.recipe_type_error");
            return;
        }
        
        Inventory inv = player.m_150109_();
        var backpacks = MaterialSources.getBackpackHandlers(player);
        
        var available = SpecialRecipeHelper.countAllAvailable(inv, backpacks, network);
        
        List<ItemStack> availableStacks = SpecialRecipeHelper.listAllAvailableStacks(inv, backpacks, network);
        List<ItemStack> neededItems = collectNeededItems(crystalRecipe);
        boolean canProcess = SpecialRecipeHelper.checkNeededStacksDry(neededItems, availableStacks);

        SpecialRecipeHelper.sendSpecialPreviewWithRecursion(
            player, recipeId, neededItems, available, network, player.m_284548_(), bypassLimit, canProcess
        );
    }
    
    /**
     * Resolves the network from the storage flag, then uses that flag both for extraction and for
     * where the output goes.
     */
    public static void execute(ServerPlayer player, ResourceLocation recipeId, boolean useStorage) {
        // The storage flag decides the network lookup and is passed on as both flags below, so
        // it also decides whether the output goes back to storage.
        @Nullable Object network = SpecialRecipeHelper.getNetwork(player, useStorage, null);
        execute(player, recipeId, network, useStorage, useStorage);
    }
    
    /**
     * Whether a network was given decides both flags. A null network turns off network extraction
     * and remote output.
     */
    public static void execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network) {
        execute(player, recipeId, network, network != null, network != null);
    }
    
    /**
     * Steps run in a fixed order: recipe, idle machine, wand, dry check, extraction into slots,
     * result read, start, then tracking. Nothing is taken from the player before the dry check
     * passes.
     */
    public static void execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network, boolean canUseNetwork, boolean outputRemote) {
        ServerLevel level = player.m_284548_();
        
        Recipe<?> genericRecipe = level.m_7465_().m_44043_(recipeId).orElse(null);
        if (!(genericRecipe instanceof WissenCrystallizerRecipe crystalRecipe)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.wissen.not_recipe");
            return;
        }
        
        WissenCrystallizerBlockEntity crystallizer = findCrystallizer(player);
        if (crystallizer == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.wissen.machine_missing");
            return;
        }
        
        if (!SpecialRecipeHelper.hasWissenWand(player, network)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.wissen.wand_missing");
            return;
        }
        
        Inventory inv = player.m_150109_();
        var backpacks = MaterialSources.getBackpackHandlers(player);
        
        // 干跑检查 (Dry Run)
        List<ItemStack> available = SpecialRecipeHelper.listAllAvailableStacks(inv, backpacks, network);
        
        for (Ingredient neededIng : crystalRecipe.m_7527_()) {
            if (neededIng.m_43947_()) continue;
            // 注意 WissenCrystallizer 是 1 的输入需求
            if (!SpecialRecipeHelper.checkIngredientDryStacks(neededIng, 1, available)) {
                SpecialRecipeHelper.sendError(player, "message.craftflow.material.missing", SpecialRecipeHelper.getIngredientName(neededIng));
                return;
            }
        }

        CraftFlow.LOGGER.info("[WissenCrystallizer] dry run passed, ingredients={}, wissen={}", 
            crystalRecipe.m_7527_().size(), crystalRecipe.getWissen());
        
        // 干跑通过，逐个抽取原料放入凝晶器；抽取失败时回滚已放入的原料
        Map<net.minecraft.world.item.Item, Integer> slotExtractions = new HashMap<>();
        List<ItemStack> placedStacks = new ArrayList<>();
        // The slot counter only grows for placed stacks, so slot i always holds
        // placedStacks.get(i). rollback relies on that pairing.
        int slot = 0;
        for (Ingredient neededIng : crystalRecipe.m_7527_()) {
            if (neededIng.m_43947_()) continue;
            ItemStack extracted = SpecialRecipeHelper.extractIngredient(
                    neededIng, inv, slotExtractions, backpacks, network, 
                    CraftingPlanManager.isIngredientNbtExact(neededIng));
                    
            if (extracted.m_41619_()) {
                rollback(crystallizer, placedStacks, player, network);
                SpecialRecipeHelper.sendError(player, "message.craftflow.material.missing", SpecialRecipeHelper.getIngredientName(neededIng));
                return;
            }
            // The slot is overwritten without checking it first; the idle test in findCrystallizer
            // is what expects the handler to be empty.
            crystallizer.getItemHandler().m_6836_(slot, extracted);
            placedStacks.add(extracted);
            slot++;
        }
        
        // 获取产物并启动
        List<ItemStack> results = crystallizer.getItemsResult();
        if (results.isEmpty() || results.get(0).m_41619_()) {
            rollback(crystallizer, placedStacks, player, network);
            SpecialRecipeHelper.sendError(player, "message.craftflow.wissen.output_invalid");
            return;
        }
        
        ItemStack output = results.get(0).m_41777_();
        crystallizer.wissenWandFunction();
        crystallizer.m_6596_();
        
        // startCraft is read after wissenWandFunction; if it is still false, the placed items are
        // sent back.
        if (!crystallizer.startCraft) {
            rollback(crystallizer, placedStacks, player, network);
            SpecialRecipeHelper.sendError(player, "message.craftflow.wissen.start_failed");
            return;
        }
        
        // One tracker is always registered, plus one more for each i from 1 below min(output
        // count, slot count). With an output of 3 and 4 slots that makes 3 trackers; with an
        // output of 1 it makes one.
        AsyncSpecialOutputTracker.expectWhen(
            player, crystallizer.m_58899_(), output, network, outputRemote, 6000, () -> !crystallizer.startCraft
        );
        for (int i = 1, count = Math.min(output.m_41613_(), crystallizer.getItemHandler().m_6643_()); i < count; i++) {
            AsyncSpecialOutputTracker.expectWhen(player, crystallizer.m_58899_(), output, network, outputRemote, 6000, () -> !crystallizer.startCraft);
        }
        
        SpecialRecipeHelper.sendSuccess(player, "message.craftflow.wissen.started", output.m_41786_(), crystalRecipe.getWissen());
    }
    
    /**
     * For each placed index it copies what the slot holds now, clears the slot and returns that
     * copy. If the slot is already empty, it returns a copy of the stack that was placed there.
     */
    private static void rollback(WissenCrystallizerBlockEntity crystallizer, List<ItemStack> ingredients, ServerPlayer player, @Nullable Object network) {
        for (int i = 0; i < ingredients.size(); i++) {
            ItemStack current = crystallizer.getItemHandler().m_8020_(i).m_41777_();
            crystallizer.getItemHandler().m_6836_(i, ItemStack.f_41583_);
            SpecialRecipeHelper.returnToBestStorage(player, network, current.m_41619_() ? ingredients.get(i).m_41777_() : current);
        }
    }
}
