/*
 * Turns Eidolon crucible recipes into planner entries, previews and executions that run without
 * the player using the crucible by hand. Previews and executions gather material from the same
 * three sources: the player's inventory, backpack handlers and an optional network object. An
 * execution first finds an idle crucible, then dry-checks every step's ingredients. Only after
 * that does it extract them into crucible steps and validate those steps against the recipe. Any
 * failure after extraction hands every taken stack back before reporting. On success the
 * crucible's water, boiling flag and step list are reset through two reflected field handles that
 * are resolved once and shared by every helper.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import elucent.eidolon.common.tile.CrucibleTileEntity;
import elucent.eidolon.recipe.CrucibleRecipe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

public class EidolonCrucibleIntegration {

    /**
     * Handles to private crucible fields, resolved once at class load; either may be null, and
     * every reader checks for null before using it.
     */
    private static final java.lang.reflect.Field BOILING_FIELD;
    private static final java.lang.reflect.Field STEPS_FIELD;

    static {
        java.lang.reflect.Field bf = null;
        java.lang.reflect.Field sf = null;
        // If "boiling" is not found, the "steps" lookup is never tried, so both handles stay null;
        // if only "steps" is missing, just that handle is null.
        try {
            bf = CrucibleTileEntity.class.getDeclaredField("boiling");
            bf.setAccessible(true);
            sf = CrucibleTileEntity.class.getDeclaredField("steps");
            sf.setAccessible(true);
        } catch (NoSuchFieldException ignored) {}
        BOILING_FIELD = bf;
        STEPS_FIELD = sf;
    }

    /**
     * A NoClassDefFoundError raised by the instanceof check is caught and answered with false
     * rather than propagated.
     */
    public static boolean isCrucibleRecipe(Recipe<?> recipe) {
        try {
            return recipe instanceof CrucibleRecipe;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Returns null when the recipe is not a crucible recipe, when the m_41619_ check on its result
     * holds, or when no ingredient survives filtering. Each remaining ingredient of each step
     * becomes its own requirement of count 1, so an ingredient used in two steps counts twice.
     * Display stacks that fail the m_41619_ check are left out of the key items but not out of the
     * requirements.
     */
    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!(recipe instanceof CrucibleRecipe cr)) return null;

        ItemStack result = cr.getResult().m_41777_();
        if (result.m_41619_()) return null;

        List<IngredientRequirement> requirements = new ArrayList<>();
        for (CrucibleRecipe.Step step : cr.getSteps()) {
            for (Ingredient ingredient : step.matches) {
                if (ingredient != null && !ingredient.m_43947_()) {
                    requirements.add(IngredientRequirement.of(ingredient, 1));
                }
            }
        }
        if (requirements.isEmpty()) return null;

        List<ItemStack> keyItems = requirements.stream()
                .map(IngredientRequirement::displayStack)
                .filter(s -> !s.m_41619_())
                .toList();

        return new CraftingPlanManager.SpecialRecipeEntry(cr.m_6423_(), result, keyItems, requirements);
    }

    /**
     * Builds one stack per ingredient from its first listed option via m_255036_(1); for example,
     * a step with two ingredients of three options each yields two stacks. An ingredient whose
     * option array is empty, or whose first option passes m_41619_, adds nothing.
     */
    private static List<ItemStack> collectNeededItems(CrucibleRecipe cr) {
        List<ItemStack> needed = new ArrayList<>();
        for (CrucibleRecipe.Step step : cr.getSteps()) {
            for (Ingredient ingredient : step.matches) {
                ItemStack[] opts = ingredient.m_43908_();
                if (opts.length > 0 && !opts[0].m_41619_()) {
                    needed.add(opts[0].m_255036_(1));
                }
            }
        }
        return needed;
    }

    /**
     * A missing handle or any reflective failure is read as not boiling.
     */
    private static boolean isBoiling(CrucibleTileEntity crucible) {
        try {
            return BOILING_FIELD != null && BOILING_FIELD.getBoolean(crucible);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when the list is readable and holds no entries; a null field value throws inside
     * the try and yields false.
     */
    private static boolean hasEmptySteps(CrucibleTileEntity crucible) {
        try {
            return STEPS_FIELD != null && ((List<?>) STEPS_FIELD.get(crucible)).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A crucible qualifies only if it has water, is boiling and has no recorded steps. When the
     * wireless binding applies, its value is returned as is, and the nearby search with arguments
     * 8 and 4 is not tried.
     */
    @Nullable
    private static CrucibleTileEntity findCrucible(ServerPlayer player) {
        WirelessMachineBinding.Lookup<CrucibleTileEntity> bound = WirelessMachineBinding.lookup(player, CrucibleTileEntity.class,
                crucible -> crucible.hasWater && isBoiling(crucible) && hasEmptySteps(crucible));
        if (bound.applicable()) {
            return bound.value();
        }
        return SpecialRecipeHelper.findClosestNearby(player, CrucibleTileEntity.class, 8, 4,
                crucible -> crucible.hasWater && isBoiling(crucible) && hasEmptySteps(crucible));
    }

    /**
     * Any exception from the preview is logged and sent to the player as a preview error carrying
     * its message.
     */
    public static void handlePreview(ServerPlayer player, ResourceLocation recipeId, Recipe<?> recipe, boolean playerHasRecipe, @Nullable Object network) {
        try {
            handlePreviewInternal(player, recipeId, recipe, playerHasRecipe, network);
        } catch (Exception e) {
            CraftFlow.LOGGER.error("[EidolonCrucible] handlePreview FAILED", e);
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.eidolon.preview_failed", e.getMessage());
        }
    }

    private static void handlePreviewInternal(ServerPlayer player, ResourceLocation recipeId, Recipe<?> recipe, boolean playerHasRecipe, @Nullable Object network) {
        if (!(recipe instanceof CrucibleRecipe cr)) {
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.eidolon.not_recipe");
            return;
        }

        Inventory mainInv = player.m_150109_();
        List<IItemHandler> backpacks = MaterialSources.getBackpackHandlers(player);
        Map<Item, Integer> materialCounts = SpecialRecipeHelper.countAllAvailable(mainInv, backpacks, network);
        List<ItemStack> neededItems = collectNeededItems(cr);

        // The dry check compares the needed stacks against listed stacks without extracting
        // anything, so a preview never moves items.
        List<ItemStack> availableStacks = SpecialRecipeHelper.listAllAvailableStacks(mainInv, backpacks, network);
        boolean hasEnough = SpecialRecipeHelper.checkNeededStacksDry(neededItems, availableStacks);

        SpecialRecipeHelper.sendSpecialPreviewWithRecursion(player, recipeId, neededItems, materialCounts, network,
                player.m_284548_(), playerHasRecipe, hasEnough);
    }

    /**
     * Resolves the network from the useStorage flag, then takes the path that derives both flags
     * from that network.
     */
    public static void execute(ServerPlayer player, ResourceLocation recipeId, boolean useStorage) {
        Object network = SpecialRecipeHelper.getNetwork(player, useStorage, null);
        execute(player, recipeId, network);
    }

    public static void execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network, boolean includeOptionalStorages, boolean outputRemote) {
        executeInternal(player, recipeId, network, includeOptionalStorages, outputRemote);
    }

    public static void execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network) {
        // Without explicit flags, both includeOptionalStorages and outputRemote are true exactly
        // when a network is given.
        executeInternal(player, recipeId, network, network != null, network != null);
    }

    private static void executeInternal(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network, boolean includeOptionalStorages, boolean outputRemote) {
        // A missing id and a recipe of another type both end in the not_recipe error.
        Optional<? extends Recipe<?>> optional = player.m_284548_().m_7465_().m_44043_(recipeId);
        if (!(optional.orElse(null) instanceof CrucibleRecipe recipe)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.eidolon.not_recipe");
            return;
        }

        // The crucible is located before any material moves, so a missing machine costs nothing.
        CrucibleTileEntity crucible = findCrucible(player);
        if (crucible == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.eidolon.machine_missing");
            return;
        }

        ServerLevel level = player.m_284548_();
        Inventory mainInv = player.m_150109_();
        List<IItemHandler> backpacks = MaterialSources.getBackpackHandlers(player);

        List<ItemStack> availableStacks = SpecialRecipeHelper.listAllAvailableStacks(mainInv, backpacks, network);
        // Every ingredient of every step must pass a dry check at count 1 against the listed
        // stacks before any extraction starts.
        if (!recipe.getSteps().stream().flatMap(step -> step.matches.stream())
                .allMatch(ingredient -> SpecialRecipeHelper.checkIngredientDryStacks(ingredient, 1, availableStacks))) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.material.missing");
            return;
        }

        // usedCounts is passed to every extraction in this run, and allExtracted keeps each taken
        // stack so a later failure can return all of them.
        HashMap<Item, Integer> usedCounts = new HashMap<>();
        List<CrucibleTileEntity.CrucibleStep> crucibleSteps = new ArrayList<>();
        List<ItemStack> allExtracted = new ArrayList<>();
        boolean failed = false;

        for (CrucibleRecipe.Step step : recipe.getSteps()) {
            List<ItemStack> matches = new ArrayList<>();
            for (Ingredient ingredient : step.matches) {
                // Ingredients that pass the m_43947_ check are skipped, matching how entries leave
                // them out of requirements.
                if (ingredient.m_43947_()) continue;
                ItemStack extracted = SpecialRecipeHelper.extractIngredient(ingredient, mainInv, usedCounts, backpacks, network, CraftingPlanManager.isIngredientNbtExact(ingredient), includeOptionalStorages);
                if (extracted.m_41619_()) {
                    failed = true;
                    break;
                }
                matches.add(extracted);
                allExtracted.add(extracted);
            }
            if (failed) break;
            // Each recipe step becomes one crucible step with the recipe's stir count and the
            // stacks just extracted for it.
            crucibleSteps.add(new CrucibleTileEntity.CrucibleStep(step.stirs, matches));
        }

        // On a failed extraction every stack taken so far, across earlier steps too, goes back to
        // storage.
        if (failed) {
            for (ItemStack s : allExtracted) {
                SpecialRecipeHelper.returnToBestStorage(player, network, s);
            }
            SpecialRecipeHelper.sendError(player, "message.craftflow.material.extract_failed");
            return;
        }

        // The assembled steps are validated by the recipe itself; a mismatch rolls back the same
        // way as a failed extraction.
        if (!recipe.matches(crucibleSteps)) {
            for (ItemStack s : allExtracted) {
                SpecialRecipeHelper.returnToBestStorage(player, network, s);
            }
            SpecialRecipeHelper.sendError(player, "message.craftflow.eidolon.validation_failed");
            return;
        }

        // Drain the crucible's water
        crucible.tank.drain(1000, IFluidHandler.FluidAction.EXECUTE);
        // Clearing hasWater means findCrucible's filter rejects this crucible until the flag is
        // set again.
        crucible.hasWater = false;
        
        // Reset the private boiling flag and recorded steps via reflection
        try {
            // Each reset runs in its own try, so a failure on the boiling flag does not stop the
            // steps reset.
            if (BOILING_FIELD != null) BOILING_FIELD.setBoolean(crucible, false);
        } catch (Exception ignored) {}
        try {
            if (STEPS_FIELD != null) STEPS_FIELD.set(crucible, new ArrayList<>());
        } catch (Exception ignored) {}
        
        // The change is reported only after every field reset, so the block update carries the
        // cleared state.
        crucible.m_6596_();
        level.m_7260_(crucible.m_58899_(), crucible.m_58900_(), crucible.m_58900_(), 3);

        // The recorded output gets its own copy of the result, and the success message uses the
        // result's m_41786_ value.
        ItemStack result = recipe.getResult().m_41777_();
        SpecialRecipeHelper.recordExecutionOutput(player, result.m_41777_());
        SpecialRecipeHelper.sendSuccess(player, "message.craftflow.eidolon.completed", result.m_41786_());
    }
}
