/*
 * Bridges Malum spirit infusion recipes into the crafting plan, the preview screen and real altar
 * crafting. createEntry and collectEntries describe each recipe as an ordered list of input,
 * spirits and extras. handlePreview and execute both need an idle, empty altar nearby with enough
 * slots, and both dry-check materials against a listing of available stacks. execute then extracts
 * each part, puts them into the altar's three inventories and forces altar.recipe. It checks the
 * setup with AltarCraftingHelper.rankRecipe, registers the expected output with
 * AsyncSpecialOutputTracker and only then calls altar.craft(). If the check fails, everything
 * placed in the altar goes back to the player or the network.
 */
package com.calvaria.craftflow.server;

import com.sammy.malum.common.block.curiosities.spirit_altar.AltarCraftingHelper;
import com.sammy.malum.common.block.curiosities.spirit_altar.SpiritAltarBlockEntity;
import com.sammy.malum.common.recipe.SpiritInfusionRecipe;
import com.sammy.malum.core.systems.recipe.SpiritWithCount;
import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import team.lodestar.lodestone.systems.recipe.IngredientWithCount;

/**
 * Malum (晦暗集会) spirit infusion 机器集成。
 *
 * 流程：
 * 1. 提取 input 到 altar slot 0
 * 2. 提取 spirits 到 altar spirit slots
 * 3. 提取 extraItems 到 altar extras slots
 * 4. 调用 altar.recalculateRecipes()
 * 5. altar.recipe = recipe + craft()
 * 6. AsyncSpecialOutputTracker 跟踪产物
 *
 * Malum altar 的 recalculateRecipes() 方法用反射调用。
 */
public class MalumIntegration {
    /**
     * The NoClassDefFoundError catch makes this return false instead of failing when the Malum
     * recipe class cannot be loaded at run time.
     */
    public static boolean isSpiritInfusionRecipe(Recipe<?> recipe) {
        try {
            return recipe instanceof com.sammy.malum.common.recipe.SpiritInfusionRecipe;
        } catch (NoClassDefFoundError error) {
            return false;
        }
    }

    /**
     * Requirements are kept in the order input, spirits, extras, and each spirit becomes an
     * exact-stack ingredient. Display stacks for which m_41619_ holds are left out of
     * requiredStacks, but every requirement stays in the requirement list. The entry is null if
     * getOutputItem finds no usable output.
     */
    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!(recipe instanceof SpiritInfusionRecipe infusion)) {
            return null;
        }

        List<IngredientRequirement> requirements = new ArrayList<>();
        requirements.add(IngredientRequirement.of(infusion.input.ingredient, infusion.input.count));
        for (SpiritWithCount spirit : infusion.spirits) {
            requirements.add(IngredientRequirement.of(Ingredient.m_43927_(spirit.getStack()), spirit.count));
        }
        for (IngredientWithCount extra : infusion.extraItems) {
            requirements.add(IngredientRequirement.of(extra.ingredient, extra.count));
        }

        ItemStack output = getOutputItem(infusion, level);
        if (output.m_41619_()) {
            return null;
        }
        List<ItemStack> requiredStacks = requirements.stream()
                .map(IngredientRequirement::displayStack)
                .filter(stack -> !stack.m_41619_())
                .toList();
        return new CraftingPlanManager.SpecialRecipeEntry(infusion.m_6423_(), output, requiredStacks, requirements);
    }

    /**
     * Recipes whose createEntry result is null are skipped, so the list can be shorter than the
     * recipe list.
     */
    public static List<CraftingPlanManager.SpecialRecipeEntry> collectEntries(Level level) {
        List<CraftingPlanManager.SpecialRecipeEntry> entries = new ArrayList<>();
        for (SpiritInfusionRecipe recipe : SpiritInfusionRecipe.getRecipes(level)) {
            CraftingPlanManager.SpecialRecipeEntry entry = createEntry(recipe, level);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * First tries the recipe's own m_8043_ result and returns a copy, so callers may change it
     * freely. Otherwise it reads the first of four declared fields that holds a usable ItemStack.
     * getDeclaredField only looks at the recipe's own class, not its superclasses. A missing field
     * is skipped silently, while any other reflection error is logged and the next name is tried.
     * If nothing matches, ItemStack.f_41583_ is returned.
     */
    public static ItemStack getOutputItem(Recipe<?> recipe, Level level) {
        ItemStack output = recipe.m_8043_(level.m_9598_());
        if (!output.m_41619_()) {
            return output.m_41777_();
        }

        for (String fieldName : new String[]{"output", "result", "resultItem", "outputItem"}) {
            try {
                Field field = recipe.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(recipe);
                if (value instanceof ItemStack stack && !stack.m_41619_()) {
                    return stack.m_41777_();
                }
            } catch (NoSuchFieldException ignored) {
            } catch (Exception exception) {
                CraftFlow.LOGGER.warn("[Malum] Failed to get output via field '{}'", fieldName, exception);
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * The generic recipe-manager lookup comes first. Only if that misses are Malum's own infusion
     * recipes scanned by id. A NoClassDefFoundError from that scan is swallowed, so the method
     * then returns null.
     */
    @Nullable
    public static Recipe<?> findRecipe(ResourceLocation recipeId, Level level) {
        Recipe<?> byGenericId = level.m_7465_().m_44043_(recipeId).orElse(null);
        if (byGenericId != null) {
            return byGenericId;
        }
        try {
            for (SpiritInfusionRecipe recipe : SpiritInfusionRecipe.getRecipes(level)) {
                if (recipe.m_6423_().equals(recipeId)) {
                    return recipe;
                }
            }
        } catch (NoClassDefFoundError ignored) {
        }
        return null;
    }

    /**
     * 收集 recipe 所需的所有物品（用于预览）
     */
    private static List<ItemStack> collectNeededItems(SpiritInfusionRecipe recipe) {
        // Each ingredient is shown by its first matching stack, resized to the required count. An
        // input or extra whose ingredient lists no stacks, or whose first stack satisfies
        // m_41619_, is left out, while every spirit is added.
        List<ItemStack> needed = new ArrayList<>();
        // input
        ItemStack[] items = recipe.input.ingredient.m_43908_();
        if (items.length > 0 && !items[0].m_41619_()) {
            needed.add(items[0].m_255036_(recipe.input.count));
        }
        // spirits
        for (SpiritWithCount spirit : recipe.spirits) {
            needed.add(spirit.getStack().m_255036_(spirit.count));
        }
        // extraItems
        for (IngredientWithCount extra : recipe.extraItems) {
            ItemStack[] extraItems = extra.ingredient.m_43908_();
            if (extraItems.length > 0 && !extraItems[0].m_41619_()) {
                needed.add(extraItems[0].m_255036_(extra.count));
            }
        }
        return needed;
    }

    /**
     * With requireIdle false any altar in range qualifies (search arguments 8 and 4). Callers use
     * that second search only to tell a busy altar apart from a missing one.
     */
    @Nullable
    private static SpiritAltarBlockEntity findAltar(ServerPlayer player, boolean requireIdle) {
        if (!requireIdle) {
            return SpecialRecipeHelper.findClosestNearby(player, SpiritAltarBlockEntity.class, 8, 4, altar -> true);
        }
        return SpecialRecipeHelper.findClosestNearby(player, SpiritAltarBlockEntity.class, 8, 4,
                altar -> !altar.isCrafting && isAltarInternallyEmpty(altar));
    }
    /**
     * The inventories are refreshed first so that the emptiness checks read current slot data. The
     * altar is idle-empty only if the main, extras and spirit inventories are all empty.
     */
    private static boolean isAltarInternallyEmpty(SpiritAltarBlockEntity altar) {
        refreshAltarInventories(altar);
        return altar.inventory.isEmpty()
                && altar.extrasInventory.isEmpty()
                && altar.spiritInventory.isEmpty();
    }

    private static void refreshAltarInventories(SpiritAltarBlockEntity altar) {
        altar.inventory.updateData();
        altar.extrasInventory.updateData();
        altar.spiritInventory.updateData();
    }

    /**
     * Only the numbers of spirit and extra entries are compared with the slot counts. Item counts
     * are not compared, since each entry takes one slot in execute.
     */
    private static boolean hasInternalCapacity(SpiritAltarBlockEntity altar, SpiritInfusionRecipe recipe) {
        return recipe.extraItems.size() <= altar.extrasInventory.getSlots()
                && recipe.spirits.size() <= altar.spiritInventory.getSlots();
    }

    /**
     * Null entries are skipped because the spirits array is only partly filled when a later spirit
     * fails to extract.
     */
    private static void returnExtracted(ServerPlayer player, @Nullable Object network, ItemStack input,
                                         ItemStack[] spirits, List<ItemStack> extras) {
        if (input != null) {
            SpecialRecipeHelper.returnToBestStorage(player, network, input);
        }
        for (ItemStack spirit : spirits) {
            if (spirit != null) {
                SpecialRecipeHelper.returnToBestStorage(player, network, spirit);
            }
        }
        for (ItemStack extra : extras) {
            if (extra != null) {
                SpecialRecipeHelper.returnToBestStorage(player, network, extra);
            }
        }
    }

    /**
     * Returns a copy of every occupied slot in all three inventories and empties each slot. It
     * then clears altar.recipe and refreshes the data, so the altar passes isAltarInternallyEmpty
     * again.
     */
    private static void returnAltarContents(SpiritAltarBlockEntity altar, ServerPlayer player, @Nullable Object network) {
        for (int i = 0; i < altar.inventory.getSlots(); i++) {
            ItemStack stack = altar.inventory.getStackInSlot(i);
            if (!stack.m_41619_()) {
                SpecialRecipeHelper.returnToBestStorage(player, network, stack.m_41777_());
            }
            altar.inventory.setStackInSlot(i, ItemStack.f_41583_);
        }
        for (int i = 0; i < altar.spiritInventory.getSlots(); i++) {
            ItemStack stack = altar.spiritInventory.getStackInSlot(i);
            if (!stack.m_41619_()) {
                SpecialRecipeHelper.returnToBestStorage(player, network, stack.m_41777_());
            }
            altar.spiritInventory.setStackInSlot(i, ItemStack.f_41583_);
        }
        for (int i = 0; i < altar.extrasInventory.getSlots(); i++) {
            ItemStack stack = altar.extrasInventory.getStackInSlot(i);
            if (!stack.m_41619_()) {
                SpecialRecipeHelper.returnToBestStorage(player, network, stack.m_41777_());
            }
            altar.extrasInventory.setStackInSlot(i, ItemStack.f_41583_);
        }
        altar.recipe = null;
        refreshAltarInventories(altar);
    }

    /**
     * 从玩家背包和额外库存提取指定数量的物品，合并为一个 ItemStack 返回。
     * 要求所有提取的物品必须是同种物品（同一 Item + NBT 一致时可合并）。
     * 如果数量不足或物品不一致，退回已提取的物品并返回 null。
     */
    @Nullable
    private static ItemStack extractMultiple(ServerPlayer player, Ingredient ingredient, int count,
                                              Inventory playerInventory,
                                              Map<Item, Integer> usedCounts,
                                              List<IItemHandler> backpackHandlers,
                                              @Nullable Object network,
                                              boolean checkNbt) {
        // A count of zero or less gives ItemStack.f_41583_ rather than null; execute treats that
        // as an extraction failure as well.
        if (count <= 0) {
            return ItemStack.f_41583_;
        }
        // One extractIngredient call is made per unit of count, and usedCounts is shared with the
        // caller across calls.
        List<ItemStack> extracted = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ItemStack stack = SpecialRecipeHelper.extractIngredient(ingredient, playerInventory, usedCounts,
                    backpackHandlers, network, checkNbt);
            if (stack.m_41619_()) {
                // 提取失败，退回已提取的物品
                for (ItemStack extractedStack : extracted) {
                    SpecialRecipeHelper.returnToBestStorage(player, network, extractedStack.m_41777_());
                }
                return null;
            }
            // 如果是第一个物品，记录类型；后续物品必须是同种类型
            if (!extracted.isEmpty()) {
                ItemStack firstStack = extracted.get(0);
                // Each extraction is compared against the first one with ItemStack.m_150942_. One
                // mismatch returns the current stack and everything already taken, then gives
                // null.
                if (!ItemStack.m_150942_(firstStack, stack)) {
                    // 遇到不同类型的物品，停止提取并退回
                    SpecialRecipeHelper.returnToBestStorage(player, network, stack.m_41777_());
                    for (ItemStack extractedStack : extracted) {
                        SpecialRecipeHelper.returnToBestStorage(player, network, extractedStack.m_41777_());
                    }
                    return null;
                }
            }
            extracted.add(stack.m_41777_());
        }
        // 合并所有物品为一个 ItemStack
        ItemStack result = extracted.get(0).m_41777_();
        if (extracted.size() > 1) {
            result.m_41764_(count);
        }
        return result;
    }

    // ============ Preview ============

    public static void handlePreview(ServerPlayer player, ResourceLocation recipeId, Recipe<?> recipe,
                                      boolean networkEnabled, @Nullable Object network) {
        // Any exception from the preview is logged and reported to the player with its message, so
        // a failing preview does not spread to the caller.
        try {
            handlePreviewInternal(player, recipeId, recipe, networkEnabled, network);
        } catch (Exception error) {
            CraftFlow.LOGGER.error("[Malum] handlePreview FAILED", error);
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.malum.preview_failed", error.getMessage());
        }
    }

    private static void handlePreviewInternal(ServerPlayer player, ResourceLocation recipeId, Recipe<?> recipe,
                                               boolean networkEnabled, @Nullable Object network) {
        if (!(recipe instanceof SpiritInfusionRecipe infusion)) {
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.malum.recipe_type_error");
            return;
        }

        // 预览要求祭坛空闲（isCrafting=false）且内部槽位为空。
        SpiritAltarBlockEntity altar = findAltar(player, true);
        if (altar == null) {
            SpiritAltarBlockEntity fallback = findAltar(player, false);
            SpecialRecipeHelper.sendPreviewError(player, fallback != null
                    ? "message.craftflow.malum.altar_busy"
                    : "message.craftflow.malum.altar_missing");
            return;
        }
        if (!hasInternalCapacity(altar, infusion)) {
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.malum.capacity");
            return;
        }
        ServerLevel serverLevel = player.m_284548_();

        // 收集所有物品信息用于预览
        List<ItemStack> neededItems = collectNeededItems(infusion);
        List<IItemHandler> backpackHandlers = MaterialSources.getBackpackHandlers(player);
        // Item totals go into the preview, while craftable is judged separately against the full
        // list of available stacks. The needed items are sent even when craftable is false.
        Map<Item, Integer> availableByItem = SpecialRecipeHelper.countAllAvailable(
                player.m_150109_(), backpackHandlers, network);

        // 检查是否有足够的物品来合成
        List<ItemStack> availableStacks = SpecialRecipeHelper.listAllAvailableStacks(
                player.m_150109_(), backpackHandlers, network);
        // Input and extras are checked as ingredients, spirits as exact stacks. allMatch is true
        // on an empty list, so a recipe with no spirits or extras passes those parts.
        boolean craftable = SpecialRecipeHelper.checkIngredientDryStacks(infusion.input.ingredient, infusion.input.count, availableStacks)
                && infusion.spirits.stream().allMatch(spirit -> SpecialRecipeHelper.checkStackDry(spirit.getStack(), spirit.count, availableStacks))
                && infusion.extraItems.stream().allMatch(extra -> SpecialRecipeHelper.checkIngredientDryStacks(extra.ingredient, extra.count, availableStacks));

        SpecialRecipeHelper.sendSpecialPreviewWithRecursion(player, recipeId, neededItems,
                availableByItem, network, serverLevel, networkEnabled, craftable);
    }

    // ============ Execute ============

    public static void execute(ServerPlayer player, ResourceLocation recipeId, boolean preferNetwork) {
        // Both network flags follow preferNetwork, so turning it off also stops the network being
        // used as a source.
        execute(player, recipeId, SpecialRecipeHelper.getNetwork(player, preferNetwork, null), preferNetwork, preferNetwork);
    }

    public static void execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network) {
        // Having a network object enables and prefers it; a null network disables both.
        execute(player, recipeId, network, network != null, network != null);
    }

    public static void execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network, boolean allowNetwork, boolean preferNetwork) {
        Recipe<?> recipe = findRecipe(recipeId, player.m_284548_());
        if (!(recipe instanceof SpiritInfusionRecipe infusion)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.malum.not_infusion");
            return;
        }

        // 要求祭坛空闲（isCrafting=false）且内部槽位为空
        SpiritAltarBlockEntity altar = findAltar(player, true);
        if (altar == null) {
            SpiritAltarBlockEntity fallback = findAltar(player, false);
            SpecialRecipeHelper.sendError(player, fallback != null
                    ? "message.craftflow.malum.altar_busy"
                    : "message.craftflow.malum.altar_missing");
            return;
        }
        if (!hasInternalCapacity(altar, infusion)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.malum.capacity");
            return;
        }
        ServerLevel serverLevel = player.m_284548_();

        // 预检查：所有材料是否都可用
        Inventory inv = player.m_150109_();
        List<IItemHandler> backpackHandlers = MaterialSources.getBackpackHandlers(player);
        List<ItemStack> availableStacks = SpecialRecipeHelper.listAllAvailableStacks(inv, backpackHandlers, network);
        // This dry check runs before anything is removed, so a recipe short of materials fails
        // without touching any storage.
        boolean preCheckPassed = SpecialRecipeHelper.checkIngredientDryStacks(infusion.input.ingredient, infusion.input.count, availableStacks)
                && infusion.spirits.stream().allMatch(spirit -> SpecialRecipeHelper.checkStackDry(spirit.getStack(), spirit.count, availableStacks))
                && infusion.extraItems.stream().allMatch(extra -> SpecialRecipeHelper.checkIngredientDryStacks(extra.ingredient, extra.count, availableStacks));

        if (!preCheckPassed) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.malum.material_missing");
            return;
        }

        // All later extractions in this call share this map.
        Map<Item, Integer> usedCounts = new HashMap<>();

        // 提取 input
        ItemStack input = extractMultiple(player, infusion.input.ingredient, infusion.input.count,
                inv, usedCounts, backpackHandlers, network,
                CraftingPlanManager.isIngredientNbtExact(infusion.input.ingredient));
        if (input == null || input.m_41619_()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.malum.input_extract_failed");
            return;
        }

        // 提取 spirits
        ItemStack[] spirits = new ItemStack[infusion.spirits.size()];
        for (int i = 0; i < infusion.spirits.size(); i++) {
            SpiritWithCount sc = infusion.spirits.get(i);
            // Spirits are extracted with the NBT flag off and are built as exact stacks from the
            // recipe. The input and extras follow isIngredientNbtExact instead.
            ItemStack spirit = extractMultiple(player, Ingredient.m_43927_(sc.getStack()), sc.count,
                    inv, usedCounts, backpackHandlers, network, false);
            if (spirit == null || spirit.m_41619_()) {
                // If a spirit fails, the input and any spirits already taken are given back, and
                // no extras have been taken yet.
                returnExtracted(player, network, input, spirits, List.of());
                SpecialRecipeHelper.sendError(player, "message.craftflow.malum.spirit_extract_failed",
                        sc.getStack().m_41786_());
                return;
            }
            spirits[i] = spirit;
        }

        // 提取 extras
        List<ItemStack> extras = new ArrayList<>();
        for (IngredientWithCount extra : infusion.extraItems) {
            ItemStack extraStack = extractMultiple(player, extra.ingredient, extra.count,
                    inv, usedCounts, backpackHandlers, network,
                    CraftingPlanManager.isIngredientNbtExact(extra.ingredient));
            if (extraStack == null || extraStack.m_41619_()) {
                returnExtracted(player, network, input, spirits, extras);
                SpecialRecipeHelper.sendError(player, "message.craftflow.malum.extra_extract_failed");
                return;
            }
            extras.add(extraStack);
        }

        // 把物品填入 altar 内部 slot
        altar.inventory.setStackInSlot(0, input);
        for (int i = 0; i < spirits.length; i++) {
            altar.spiritInventory.setStackInSlot(i, spirits[i]);
        }
        for (int i = 0; i < extras.size(); i++) {
            altar.extrasInventory.setStackInSlot(i, extras.get(i));
        }
        refreshAltarInventories(altar);

        // 通过反射调用 recalculateRecipes()
        try {
            // A failed reflective call is only logged; execution goes on and sets altar.recipe
            // directly right after.
            Method recalculate = altar.getClass().getDeclaredMethod("recalculateRecipes");
            recalculate.setAccessible(true);
            recalculate.invoke(altar);
        } catch (Exception exception) {
            CraftFlow.LOGGER.warn("[Malum] recalculateRecipes failed", exception);
        }

        // 直接用 infusion recipe 设置 altar.recipe
        altar.recipe = infusion;

        // 验证配方是否真的激活
        var checkResult = AltarCraftingHelper.rankRecipe(
                infusion, input, altar.spiritInventory, new ItemStackHandler(0), altar.extrasInventory);
        if (checkResult == null) {
            returnAltarContents(altar, player, network);
            SpecialRecipeHelper.sendError(player, "message.craftflow.malum.validation_failed");
            return;
        }

        // 获取输出
        ItemStack output = getOutputItem(infusion, serverLevel);
        // With useNbtFromInput set and m_41782_ true for the input, the output gets a copy of the
        // input's m_41783_ data rather than a shared reference.
        if (infusion.useNbtFromInput && input.m_41782_()) {
            output.m_41751_(input.m_41783_().m_6426_());
        }

        // 注册异步跟踪：等待 altar 完成然后将产物送回
        AsyncSpecialOutputTracker.expectBuffered(player, altar.m_58899_(), output, network, preferNetwork, 200);

        // 启动 altar
        altar.craft();

        SpecialRecipeHelper.sendSuccess(player, "message.craftflow.malum.completed", output.m_41786_());
    }
}
