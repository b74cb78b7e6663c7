/*
 * Adapts workshop recipes from an optional mod, detected by class name, into the crafting planner
 * and runs them on the server. The mod's classes are not imported, so output and ingredients are
 * read through reflection with invoke, trying a readable method name first and then an m_-prefixed
 * one. execute first checks the recipe type. It then looks for a workshop block bound through
 * WirelessMachineBinding or placed near the player. Each ingredient unit is pulled from inventory,
 * backpacks, network and optionally further storages, and everything taken is returned if a unit
 * or the output fails.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class TerraCurioIntegration {
    private TerraCurioIntegration() {
    }

    // Matched by class name so the workshop mod stays an optional dependency.
    public static boolean isWorkshopRecipe(@Nullable Recipe<?> recipe) {
        if (recipe == null) {
            return false;
        }

        String className = recipe.getClass().getName();
        // Either of the two known class names counts; subclasses with other names do not match.
        return className.equals("org.confluence.mod.recipe.WorkshopRecipe")
                || className.equals("org.confluence.terra_curio.recipe.WorkshopRecipe");
    }

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!isWorkshopRecipe(recipe)) {
            return null;
        }

        ItemStack output = output(recipe, level);
        List<IngredientRequirement> requirements = requirements(recipe);
        // Output and requirements are both read before either is checked, and all three conditions
        // must pass for an entry.
        if (output == null || output.m_41619_() || requirements.isEmpty()) {
            return null;
        }

        // Display stacks are not filtered here, so previews line up one to one with requirements.
        return new CraftingPlanManager.SpecialRecipeEntry(
                recipe.m_6423_(),
                output,
                requirements.stream().map(IngredientRequirement::displayStack).toList(),
                requirements
        );
    }

    public static void execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network, boolean includeOptionalStorages, boolean outputRemote) {
        // An unknown id gives null, which isWorkshopRecipe rejects, so not_recipe covers both a
        // missing and a foreign recipe.
        Recipe<?> recipe = player.m_284548_().m_7465_().m_44043_(recipeId).orElse(null);
        if (!isWorkshopRecipe(recipe)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.terra.not_recipe");
            return;
        }

        ResourceLocation workshopRecipeId = recipe.m_6423_();
        // The workshop block id takes the recipe's own namespace; a recipe in namespace x needs
        // block x:workshop.
        if (!hasWorkshop(player, workshopRecipeId.m_135827_())) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.terra.machine_missing");
            return;
        }

        List<IngredientRequirement> requirements = requirements(recipe);
        // As in createEntry, a recipe whose ingredients cannot be read or are all empty is refused,
        // so its output is never given for nothing.
        if (requirements.isEmpty()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.terra.not_recipe");
            return;
        }
        List<ItemStack> taken = new ArrayList<>();
        // Shared by every extraction call in this craft, so extractIngredient sees what earlier
        // units already took from the network.
        Map<net.minecraft.world.item.Item, Integer> networkUsage = new HashMap<>();
        for (IngredientRequirement requirement : requirements) {
            for (int i = 0; i < requirement.count(); i++) {
                // Backpack handlers are fetched anew for each unit, and includeOptionalStorages is
                // passed through to decide whether extra storages are searched.
                ItemStack stack = SpecialRecipeHelper.extractIngredient(
                        requirement.ingredient(),
                        player.m_150109_(),
                        networkUsage,
                        MaterialSources.getBackpackHandlers(player),
                        network,
                        CraftingPlanManager.isIngredientNbtExact(requirement.ingredient()),
                        includeOptionalStorages
                );
                // On the first failed unit, every stack taken so far goes back through
                // returnToBestStorage before the error is sent.
                if (stack.m_41619_()) {
                    for (ItemStack returned : taken) {
                        SpecialRecipeHelper.returnToBestStorage(player, network, returned);
                    }
                    SpecialRecipeHelper.sendError(player, "message.craftflow.material.extract_failed");
                    return;
                }
                taken.add(stack);
            }
        }

        ItemStack output = output(recipe, player.m_284548_());
        // The output is read again after extraction; if it is now null or passes m_41619_, all
        // taken stacks are returned.
        if (output == null || output.m_41619_()) {
            for (ItemStack stack : taken) {
                SpecialRecipeHelper.returnToBestStorage(player, network, stack);
            }
            SpecialRecipeHelper.sendError(player, "message.craftflow.terra.output_invalid");
            return;
        }

        // The output is always recorded as the step's output; this path never stores it.
        SpecialRecipeHelper.recordExecutionOutput(player, output.m_41777_());
    }

    private static boolean hasWorkshop(ServerPlayer player, String namespace) {
        ResourceLocation workshop = ResourceLocation.fromNamespaceAndPath(namespace, "workshop");
        WirelessMachineBinding.BlockLookup lookup = WirelessMachineBinding.lookupBlockPosition(player, workshop);
        // When a binding applies to this block id it decides alone: the nearby scan is skipped
        // even if the bound level or position is null.
        if (lookup.applicable()) {
            return lookup.level() != null && lookup.pos() != null;
        }

        ServerLevel level = player.m_284548_();
        BlockPos origin = player.m_20183_();
        // Scans a 17 by 9 by 17 box around the player's block position, 2601 positions, and
        // returns on the first whose block registry key equals the workshop id.
        int radius = 8;
        int verticalRadius = 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -verticalRadius; dy <= verticalRadius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockState state = level.m_8055_(origin.m_7918_(dx, dy, dz));
                    if (workshop.equals(ForgeRegistries.BLOCKS.getKey(state.m_60734_()))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Nullable
    public static ItemStack output(Recipe<?> recipe, Level level) {
        if (!isWorkshopRecipe(recipe)) {
            return null;
        }

        // getResultItem is tried first, then m_8043_, each with level.m_9598_() as the single
        // argument; the first to return an ItemStack wins.
        Object result = invoke(recipe, "getResultItem", level.m_9598_());
        if (!(result instanceof ItemStack)) {
            result = invoke(recipe, "m_8043_", level.m_9598_());
        }
        // A non-stack result gives ItemStack.f_41583_; null comes back only for recipes that are
        // not workshop recipes.
        return result instanceof ItemStack stack ? stack.m_41777_() : ItemStack.f_41583_;
    }

    public static List<IngredientRequirement> requirements(Recipe<?> recipe) {
        if (!isWorkshopRecipe(recipe)) {
            return List.of();
        }

        // Same fallback order as output: getIngredients, then m_7527_; anything not Iterable gives
        // an empty list.
        Object ingredients = invoke(recipe, "getIngredients");
        if (!(ingredients instanceof Iterable<?>)) {
            ingredients = invoke(recipe, "m_7527_");
        }
        if (!(ingredients instanceof Iterable<?> iterable)) {
            return List.of();
        }

        List<IngredientRequirement> requirements = new ArrayList<>();
        for (Object entry : iterable) {
            // Entries that are not an Ingredient, or that pass m_43947_, are dropped; each kept
            // entry becomes its own requirement.
            if (entry instanceof Ingredient ingredient && !ingredient.m_43947_()) {
                requirements.add(IngredientRequirement.of(ingredient, amount(entry)));
            }
        }
        return requirements;
    }

    private static int amount(Object ingredient) {
        // Only ingredient classes whose name ends with AmountIngredient carry a count; others
        // count as 1.
        if (!ingredient.getClass().getName().endsWith("AmountIngredient")) {
            return 1;
        }

        Object count = invoke(ingredient, "getCount");
        // The count is raised to at least 1, so 0 or -2 becomes 1, and a non-number result also
        // gives 1.
        return count instanceof Number number ? Math.max(1, number.intValue()) : 1;
    }

    // Calls the first public method with the given name and arity; null if missing or if the call fails.
    @Nullable
    private static Object invoke(Object target, String methodName, Object... args) {
        try {
            // getMethods includes inherited public methods; whichever name and arity match it
            // lists first is called without checking parameter types, and a throwing call ends in
            // null.
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(target, args);
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }
}
