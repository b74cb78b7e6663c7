/*
 * Runs cutting board recipes for the crafting planner. It describes such a recipe as a plan entry
 * made of its ingredients plus a reusable tool, and it executes one cut on a nearby board.
 * Execution draws one ingredient stack and the tool from the player's inventory, the backpacks and
 * optionally a network, then places the ingredient on a board and processes it with the tool. Item
 * entities that newly appear around the board count as output. Each failure after something has
 * been drawn sends the ingredient and tool back through returnStack and returnTool, and the tool
 * is also returned after the cut.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import vectorwing.farmersdelight.common.block.entity.CuttingBoardBlockEntity;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

public final class CuttingBoardIntegration {

    /**
     * Holds only static helpers, so no instances are made.
     */
    private CuttingBoardIntegration() {
    }

    /**
     * A null recipe fails instanceof, so the result is false.
     */
    public static boolean isRecipe(@Nullable Recipe<?> recipe) {
        return recipe instanceof CuttingBoardRecipe;
    }

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!(recipe instanceof CuttingBoardRecipe cuttingBoardRecipe)) {
            return null;
        }

        // Each ingredient whose m_43947_ is false is added with count 1. The tool, unless its
        // m_43947_ is true, is added through IngredientRequirement.reusable instead of with a
        // count.
        List<IngredientRequirement> requirements = new ArrayList<>();
        for (Ingredient ingredient : cuttingBoardRecipe.m_7527_()) {
            if (!ingredient.m_43947_()) {
                requirements.add(IngredientRequirement.of(ingredient, 1));
            }
        }

        Ingredient tool = cuttingBoardRecipe.getTool();
        if (!tool.m_43947_()) {
            requirements.add(IngredientRequirement.reusable(tool));
        }

        List<ItemStack> displayItems = requirements.stream()
                .map(IngredientRequirement::displayStack)
                .filter(stack -> !stack.m_41619_())
                .toList();

        // Only the first listed result is used. With no results, or a first result flagged by
        // m_41619_, no entry is made.
        ItemStack result = cuttingBoardRecipe.getResults().isEmpty()
                ? ItemStack.f_41583_
                : cuttingBoardRecipe.getResults().get(0).m_41777_();
        if (result.m_41619_()) {
            return null;
        }

        return new CraftingPlanManager.SpecialRecipeEntry(cuttingBoardRecipe.m_6423_(), result, displayItems, requirements);
    }

    public static boolean execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network) {
        // Without a network the optional storages are off, and any network turns them on.
        return execute(player, recipeId, network, network != null);
    }

    public static boolean execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network, boolean includeOptionalStorages) {
        // includeOptionalStorages also fills the outputRemote argument.
        return execute(player, recipeId, network, includeOptionalStorages, includeOptionalStorages);
    }

    public static boolean execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network, boolean includeOptionalStorages, boolean outputRemote) {
        Recipe<?> recipe = player.m_284548_().m_7465_().m_44043_(recipeId).orElse(null);
        if (!(recipe instanceof CuttingBoardRecipe cuttingBoardRecipe)) {
            return false;
        }

        // Only the first ingredient is placed, and a recipe without ingredients searches for
        // Ingredient.f_43901_ instead.
        Ingredient ingredient = cuttingBoardRecipe.m_7527_().isEmpty() ? Ingredient.f_43901_ : cuttingBoardRecipe.m_7527_().get(0);
        ItemStack ingredientStack = SpecialRecipeHelper.findItemInSources(
                ingredient,
                player.m_150109_(),
                MaterialSources.getBackpackHandlers(player),
                network,
                includeOptionalStorages
        );
        if (ingredientStack.m_41619_()) {
            SpecialRecipeHelper.sendError(player, "缺少砧板原料");
            return false;
        }

        // This is checked before the tool is drawn, so it reflects whether the player's own
        // inventory held a matching tool. When it did, the tool goes back to the player instead of
        // to storage.
        boolean returnToPlayerByTag = containsIngredient(player.m_150109_(), cuttingBoardRecipe.getTool());
        ItemStack toolStack = SpecialRecipeHelper.findItemInSources(
                cuttingBoardRecipe.getTool(),
                player.m_150109_(),
                MaterialSources.getBackpackHandlers(player),
                network,
                includeOptionalStorages
        );
        if (toolStack.m_41619_()) {
            returnStack(player, network, includeOptionalStorages, ingredientStack);
            SpecialRecipeHelper.sendError(player, "缺少砧板工具");
            return false;
        }

        // Both drawn stacks are tested again against the recipe, and a mismatch returns both
        // before any board is touched.
        if (!ingredient.test(ingredientStack) || !cuttingBoardRecipe.getTool().test(toolStack)) {
            returnStack(player, network, includeOptionalStorages, ingredientStack);
            returnTool(player, network, includeOptionalStorages, toolStack, returnToPlayerByTag);
            SpecialRecipeHelper.sendError(player, "RS 抽取的砧板原料或工具与目标配方不匹配");
            return false;
        }

        // Only boards that canAcceptItem approves for this ingredient are candidates, and the
        // search uses the arguments 8 and 4.
        CuttingBoardBlockEntity cuttingBoard = SpecialRecipeHelper.findClosestNearby(player, CuttingBoardBlockEntity.class, 8, 4, candidate -> canAcceptItem(candidate, ingredientStack));
        if (cuttingBoard == null) {
            returnStack(player, network, includeOptionalStorages, ingredientStack);
            returnTool(player, network, includeOptionalStorages, toolStack, returnToPlayerByTag);
            SpecialRecipeHelper.sendError(player, "附近没有可用砧板");
            return false;
        }

        // The board's level must be a ServerLevel, which the entity queries below require.
        if (!(cuttingBoard.m_58904_() instanceof ServerLevel serverLevel)) {
            returnStack(player, network, includeOptionalStorages, ingredientStack);
            returnTool(player, network, includeOptionalStorages, toolStack, returnToPlayerByTag);
            SpecialRecipeHelper.sendError(player, "砧板所在世界不可用");
            return false;
        }

        if (!addItem(cuttingBoard, ingredientStack)) {
            returnStack(player, network, includeOptionalStorages, ingredientStack);
            returnTool(player, network, includeOptionalStorages, toolStack, returnToPlayerByTag);
            SpecialRecipeHelper.sendError(player, "砧板未能接收原料");
            return false;
        }

        // Remember the drops already lying around so only newly spawned ones count as output
        AABB pickupArea = new AABB(cuttingBoard.m_58899_()).m_82400_(3.0D);
        // Ids come from m_19879_ of every item entity in a box grown by 3.0 around the board's
        // position.
        Set<Integer> beforeCutItemIds = serverLevel.m_45976_(ItemEntity.class, pickupArea).stream()
                .map(Entity::m_19879_)
                .collect(Collectors.toSet());

        // When processing fails, the stack returned is whatever removeItem takes off the board,
        // not the drawn copy.
        if (!cuttingBoard.processStoredItemUsingTool(toolStack, player)) {
            returnStack(player, network, includeOptionalStorages, cuttingBoard.removeItem());
            returnTool(player, network, includeOptionalStorages, toolStack, returnToPlayerByTag);
            SpecialRecipeHelper.sendError(player, "砧板无法处理该配方");
            return false;
        }

        int capturedCount = 0;
        // Example: two entities already in the box are skipped, and a cut that spawns stacks of 3
        // and 1 makes capturedCount 4. For each new entity the stack is copied, m_146870_ is
        // called on the entity, and the copy is recorded as execution output.
        for (ItemEntity itemEntity : serverLevel.m_45976_(ItemEntity.class, pickupArea)) {
            if (beforeCutItemIds.contains(itemEntity.m_19879_()) || itemEntity.m_32055_().m_41619_()) {
                continue;
            }
            ItemStack cutOutput = itemEntity.m_32055_().m_41777_();
            itemEntity.m_146870_();
            SpecialRecipeHelper.recordExecutionOutput(player, cutOutput);
            capturedCount += cutOutput.m_41613_();
            CraftFlow.LOGGER.info("[CuttingBoard] captured {} x{} at {}", cutOutput.m_41786_().getString(), cutOutput.m_41613_(), cuttingBoard.m_58899_());
        }

        // The tool is returned whether or not anything was captured.
        if (!toolStack.m_41619_()) {
            returnTool(player, network, includeOptionalStorages, toolStack, returnToPlayerByTag);
        }

        // A cut that ran but left no new entity still counts as a failure, and the ingredient is
        // not returned on this path.
        if (capturedCount <= 0) {
            SpecialRecipeHelper.sendError(player, "砧板已执行，但没有捕获到真实产物");
            return false;
        }

        return true;
    }

    // Looked up reflectively since the method's presence and signature differ between mod versions
    private static boolean canAcceptItem(CuttingBoardBlockEntity cuttingBoard, ItemStack stack) {
        try {
            Object result = cuttingBoard.getClass().getMethod("canAddItem", ItemStack.class).invoke(cuttingBoard, stack);
            return result instanceof Boolean accepted && accepted;
        } catch (NoSuchMethodException e) {
            return cuttingBoard.isEmpty() && !stack.m_41619_();
        } catch (ReflectiveOperationException e) {
            CraftFlow.LOGGER.error("[CuttingBoard] failed to check whether board can accept input", e);
            return false;
        }
    }

    /**
     * Handles two return shapes: a Boolean taken as is, or a remainder stack that means success
     * only when it is flagged by m_41619_. A missing method is caught as
     * ReflectiveOperationException, so unlike canAcceptItem there is no fallback.
     */
    private static boolean addItem(CuttingBoardBlockEntity cuttingBoard, ItemStack stack) {
        try {
            Object result = cuttingBoard.getClass().getMethod("addItem", ItemStack.class).invoke(cuttingBoard, stack);
            if (result instanceof Boolean accepted) {
                return accepted;
            }
            if (result instanceof ItemStack remainder) {
                return remainder.m_41619_();
            }
            CraftFlow.LOGGER.error("[CuttingBoard] unsupported addItem return type: {}", result == null ? "null" : result.getClass().getName());
        } catch (ReflectiveOperationException e) {
            CraftFlow.LOGGER.error("[CuttingBoard] failed to add input", e);
        }
        return false;
    }

    /**
     * Callers pass includeOptionalStorages as drainedFromStorage. When it is set, the stack goes
     * to returnToBestStorage together with the network, and otherwise it goes to the player.
     */
    private static void returnStack(ServerPlayer player, @Nullable Object network, boolean drainedFromStorage, ItemStack stack) {
        if (drainedFromStorage) {
            SpecialRecipeHelper.returnToBestStorage(player, network, stack);
            return;
        }
        SpecialRecipeHelper.returnToPlayer(player, stack);
    }

    /**
     * A tool flagged by m_41619_ needs no return. The player-inventory flag overrides the storage
     * routing, and both paths log the tool's name and its m_41773_ value.
     */
    private static void returnTool(ServerPlayer player, @Nullable Object network, boolean drainedFromStorage, ItemStack toolStack, boolean returnToPlayerByTag) {
        if (toolStack.m_41619_()) {
            return;
        }

        if (returnToPlayerByTag) {
            SpecialRecipeHelper.returnToPlayer(player, toolStack);
            CraftFlow.LOGGER.info("[CuttingBoard] returned tool to player: {} damage={}", toolStack.m_41786_().getString(), toolStack.m_41773_());
            return;
        }

        returnStack(player, network, drainedFromStorage, toolStack);
        CraftFlow.LOGGER.info("[CuttingBoard] returned tool to material storage: {} damage={}", toolStack.m_41786_().getString(), toolStack.m_41773_());
    }

    /**
     * Scans every slot index below m_6643_ and stops at the first stack that is not flagged by
     * m_41619_ and that the ingredient accepts.
     */
    private static boolean containsIngredient(Inventory inventory, Ingredient ingredient) {
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && ingredient.test(stack)) {
                return true;
            }
        }
        return false;
    }
}
