/*
 * Bridges gunsmith-table recipes into the crafting planner and runs them on the server.
 * createEntry and requirements turn a GunSmithTableRecipe into a SpecialRecipeEntry whose
 * requirements skip empty or non-positive inputs. Before a craft, the player must be near a
 * gunsmith table whose block filter lists the recipe id. executeInternal then takes each
 * ingredient unit from the player's inventory, backpacks and an optional network. If any unit is
 * missing, everything already taken is put back; otherwise the output is either recorded as a step
 * output or stored.
 */
package com.calvaria.craftflow.server;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.block.entity.GunSmithTableBlockEntity;
import com.tacz.guns.crafting.GunSmithTableIngredient;
import com.tacz.guns.crafting.GunSmithTableRecipe;
import com.tacz.guns.resource.filter.RecipeFilter;
import com.tacz.guns.resource.index.CommonBlockIndex;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

public final class TaczIntegration {
    /**
     * Horizontal and vertical ranges handed to findClosestNearby when looking for a gunsmith
     * table.
     */
    private static final int WORKBENCH_SEARCH_XZ = 8;
    private static final int WORKBENCH_SEARCH_Y = 4;

    private TaczIntegration() {
    }

    public static boolean isRecipe(@Nullable Object recipe) {
        return recipe instanceof GunSmithTableRecipe;
    }

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!(recipe instanceof GunSmithTableRecipe taczRecipe)) {
            return null;
        }

        ItemStack output = taczRecipe.getOutput();
        // A recipe whose output passes m_41619_ gets no entry, so the planner never offers it.
        if (output.m_41619_()) {
            return null;
        }

        List<IngredientRequirement> requirements = requirements(taczRecipe);
        // A recipe whose inputs are all skipped by requirements also gets no entry.
        if (requirements.isEmpty()) {
            return null;
        }

        // Previews drop display stacks that pass m_41619_, so the preview list can be shorter than
        // the requirement list.
        List<ItemStack> previews = requirements.stream()
                .map(IngredientRequirement::displayStack)
                .filter(stack -> !stack.m_41619_())
                .toList();

        return new CraftingPlanManager.SpecialRecipeEntry(
                taczRecipe.m_6423_(),
                output.m_41777_(),
                previews,
                requirements
        );
    }

    public static List<IngredientRequirement> requirements(GunSmithTableRecipe recipe) {
        List<IngredientRequirement> requirements = new ArrayList<>();
        for (GunSmithTableIngredient ingredient : recipe.getInputs()) {
            Ingredient base = ingredient.getIngredient();
            // Inputs whose ingredient passes m_43947_, or whose count is zero or less, are
            // skipped; a count of 0 adds nothing.
            if (base.m_43947_() || ingredient.getCount() <= 0) {
                continue;
            }

            // Each kept input becomes one requirement with its full count, so two inputs of the
            // same ingredient stay two separate entries.
            requirements.add(IngredientRequirement.of(base, ingredient.getCount()));
        }

        return requirements;
    }

    /**
     * Differs from validateExecution only in sending the failure through sendPreviewError instead
     * of sendError.
     */
    public static boolean validatePreview(ServerPlayer player, ResourceLocation recipeId) {
        if (hasUsableWorkbench(player, recipeId)) {
            return true;
        }

        SpecialRecipeHelper.sendPreviewError(player, "附近没有支持该配方的TACZ枪械工作台");
        return false;
    }

    public static boolean validateExecution(ServerPlayer player, ResourceLocation recipeId) {
        if (hasUsableWorkbench(player, recipeId)) {
            return true;
        }

        SpecialRecipeHelper.sendError(player, "附近没有支持该配方的TACZ枪械工作台");
        return false;
    }

    private static boolean hasUsableWorkbench(ServerPlayer player, ResourceLocation recipeId) {
        // True as soon as any table in range passes the predicate, which keeps only tables whose
        // filter contains the recipe id.
        return SpecialRecipeHelper.findClosestNearby(
                player,
                GunSmithTableBlockEntity.class,
                WORKBENCH_SEARCH_XZ,
                WORKBENCH_SEARCH_Y,
                tableEntity -> filterAllows(normalizeBlockId(tableEntity.getId()), recipeId)
        ) != null;
    }

    private static ResourceLocation normalizeBlockId(@Nullable ResourceLocation blockId) {
        // A table with no id is looked up under DefaultAssets.DEFAULT_BLOCK_ID.
        return blockId == null ? DefaultAssets.DEFAULT_BLOCK_ID : blockId;
    }

    private static boolean filterAllows(ResourceLocation blockId, ResourceLocation recipeId) {
        RecipeFilter filter = TimelessAPI.getCommonBlockIndex(blockId)
                .map(CommonBlockIndex::getFilter)
                .orElse(null);
        // A block with no index, or an index with no filter, allows nothing.
        return filter != null && filter.contains(recipeId);
    }

    public static boolean execute(ServerPlayer player, ResourceLocation recipeId, boolean useNetwork) {
        // Resolves the network from the useNetwork flag and passes false, so the output goes back
        // into storage instead of being recorded.
        return executeInternal(
                player,
                recipeId,
                SpecialRecipeHelper.getNetwork(player, useNetwork, null),
                false
        );
    }

    /**
     * The caller supplies the network, and the result is recorded as this step's output.
     */
    public static boolean execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network) {
        return executeInternal(player, recipeId, network, true);
    }

    private static boolean executeInternal(
            ServerPlayer player,
            ResourceLocation recipeId,
            @Nullable Object network,
            boolean sendToPlayer) {
        // The table check runs again here, so a caller that skipped validatePreview still cannot
        // craft away from a table.
        if (!validateExecution(player, recipeId)) {
            return false;
        }

        GunSmithTableRecipe recipe = findRecipe(player.m_284548_(), recipeId);
        if (recipe == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.tacz.recipe_missing", recipeId);
            return false;
        }

        // Backpack handlers are fetched once and reused for every unit of every requirement.
        var backpackHandlers = MaterialSources.getBackpackHandlers(player);
        List<ItemStack> extracted = new ArrayList<>();
        // Shared by every extraction call in this craft, so extractIngredient sees what earlier
        // units already took from the network.
        Map<net.minecraft.world.item.Item, Integer> usedFromNetwork = new HashMap<>();
        for (IngredientRequirement requirement : requirements(recipe)) {
            // Units are pulled one call at a time; a requirement of count 3 makes three calls,
            // each result kept in extracted for rollback.
            for (int i = 0; i < requirement.count(); i++) {
                ItemStack stack = SpecialRecipeHelper.extractIngredient(
                        requirement.ingredient(),
                        player.m_150109_(),
                        usedFromNetwork,
                        backpackHandlers,
                        network,
                        CraftingPlanManager.isIngredientNbtExact(requirement.ingredient())
                );
                // On the first failed unit, every stack taken so far goes back through
                // returnToBestStorage before the error, so a failed craft keeps no materials.
                if (stack.m_41619_()) {
                    for (ItemStack returned : extracted) {
                        SpecialRecipeHelper.returnToBestStorage(player, network, returned);
                    }
                    SpecialRecipeHelper.sendError(player, "TACZ枪械工作台材料不足");
                    return false;
                }
                extracted.add(stack);
            }
        }

        ItemStack output = recipe.getOutput().m_41777_();
        // The output is checked only after extraction, so this failure must also return all taken
        // stacks; no message is sent here.
        if (output.m_41619_()) {
            for (ItemStack stack : extracted) {
                SpecialRecipeHelper.returnToBestStorage(player, network, stack);
            }
            return false;
        }

        if (sendToPlayer) {
            SpecialRecipeHelper.recordExecutionOutput(player, output);
        } else {
            SpecialRecipeHelper.returnToBestStorage(player, network, output.m_41777_());
        }
        // The success message uses the text of output.m_41786_().
        SpecialRecipeHelper.sendSuccess(player, output.m_41786_().getString());
        return true;
    }

    @Nullable
    private static GunSmithTableRecipe findRecipe(Level level, ResourceLocation recipeId) {
        // Keeps the looked-up recipe only if it is a GunSmithTableRecipe; any other recipe type
        // under that id yields null.
        return level.m_7465_().m_44043_(recipeId)
                .filter(GunSmithTableRecipe.class::isInstance)
                .map(GunSmithTableRecipe.class::cast)
                .orElse(null);
    }
}
