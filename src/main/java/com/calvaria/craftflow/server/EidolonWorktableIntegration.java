/*
 * Turns Eidolon worktable recipes into planner entries and executes them against material drawn
 * from the player's inventory, backpacks and an optional network. An entry lists core ingredients
 * first, then outer ones, each at count 1. An execution requires a worktable block, either through
 * the wireless binding or found in a cube around the player. It then fills a 9-slot core grid and
 * a 4-slot outer grid and lets the recipe validate and assemble. Every extracted stack is
 * collected in one list that rollback returns on any later failure. On success, crafting hooks
 * fire under the player and leftover items go back to storage.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import elucent.eidolon.recipe.WorktableRecipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

public final class EidolonWorktableIntegration {
    /**
     * Half-width of the scanned cube: 8 gives offsets -8..8 on each axis, 17 × 17 × 17 = 4913
     * positions.
     */
    private static final int SEARCH_RADIUS = 8;
    private static final ResourceLocation WORKTABLE = ResourceLocation.fromNamespaceAndPath("eidolon", "worktable");

    private EidolonWorktableIntegration() {
    }

    public static boolean isWorktableRecipe(Recipe<?> recipe) {
        return recipe instanceof WorktableRecipe;
    }

    /**
     * Unlike the crucible entry, every requirement's display stack is kept as a key item without
     * filtering.
     */
    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!(recipe instanceof WorktableRecipe worktable)) return null;
        ItemStack result = worktable.getResult().m_41777_();
        if (result.m_41619_()) return null;
        List<IngredientRequirement> requirements = requirements(worktable);
        return new CraftingPlanManager.SpecialRecipeEntry(worktable.m_6423_(), result,
                requirements.stream().map(IngredientRequirement::displayStack).toList(), requirements);
    }

    public static void execute(ServerPlayer player, ResourceLocation id, @Nullable Object network,
                               boolean includeOptionalStorages, boolean outputRemote) {
        Recipe<?> recipe = player.m_284548_().m_7465_().m_44043_(id).orElse(null);
        if (!(recipe instanceof WorktableRecipe worktable)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.worktable.not_recipe");
            return;
        }
        if (!hasWorktable(player)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.worktable.machine_missing");
            return;
        }

        // The grids hold 9 and 4 slots; fill stops at the grid size, so ingredients beyond it are
        // not extracted.
        SimpleContainer core = new SimpleContainer(9);
        SimpleContainer outer = new SimpleContainer(4);
        List<ItemStack> consumed = new ArrayList<>();
        // One usedCounts map and one consumed list are shared by both fill calls.
        HashMap<Item, Integer> usedCounts = new HashMap<>();
        List<IItemHandler> backpacks = MaterialSources.getBackpackHandlers(player);
        // If the core fill fails, the outer fill is skipped, and rollback returns whatever the
        // core fill had already taken.
        if (!fill(worktable.getCore(), core, player, backpacks, network, includeOptionalStorages, usedCounts, consumed)
                || !fill(worktable.getOuter(), outer, player, backpacks, network, includeOptionalStorages, usedCounts,
                consumed)) {
            rollback(player, network, consumed);
            SpecialRecipeHelper.sendError(player, "message.craftflow.material.extract_failed");
            return;
        }
        if (!worktable.matches(core, outer)) {
            rollback(player, network, consumed);
            SpecialRecipeHelper.sendError(player, "message.craftflow.worktable.validation_failed");
            return;
        }
        // The result is assembled from the core grid only, and the m_41619_ check on it also
        // triggers rollback.
        ItemStack result = worktable.m_5874_(core, player.m_284548_().m_9598_());
        if (result.m_41619_()) {
            rollback(player, network, consumed);
            SpecialRecipeHelper.sendError(player, "message.craftflow.worktable.output_invalid");
            return;
        }

        // Remainders are computed from both grids before the crafting hooks run.
        NonNullList<ItemStack> remainders = worktable.getRemainingItems(core, outer);
        // The crafting player is cleared in finally, so a throwing hook does not leave it set.
        ForgeHooks.setCraftingPlayer(player);
        try {
            result.m_41678_(player.m_284548_(), player, result.m_41613_());
            ForgeEventFactory.firePlayerCraftingEvent(player, result, core);
        } finally {
            ForgeHooks.setCraftingPlayer(null);
        }
        // Non-skipped remainders are returned to storage as copies.
        for (ItemStack remainder : remainders) {
            if (!remainder.m_41619_()) SpecialRecipeHelper.returnToBestStorage(player, network, remainder.m_41777_());
        }
        SpecialRecipeHelper.recordExecutionOutput(player, result.m_41777_());
    }

    private static List<IngredientRequirement> requirements(WorktableRecipe recipe) {
        List<IngredientRequirement> result = new ArrayList<>();
        addRequirements(result, recipe.getCore());
        addRequirements(result, recipe.getOuter());
        return result;
    }

    private static void addRequirements(List<IngredientRequirement> requirements, Ingredient[] ingredients) {
        for (Ingredient ingredient : ingredients) {
            if (ingredient != null && !ingredient.m_43947_()) {
                requirements.add(IngredientRequirement.of(ingredient, 1));
            }
        }
    }

    /**
     * Slot i always receives ingredient i, so a null or skipped ingredient leaves its slot
     * untouched and keeps later ingredients at their positions; for example, core [A, null, B]
     * fills slots 0 and 2. The first failed extraction returns false, and earlier stacks stay in
     * consumed for rollback.
     */
    private static boolean fill(Ingredient[] ingredients, SimpleContainer grid, ServerPlayer player,
                                List<IItemHandler> backpacks, @Nullable Object network, boolean includeOptionalStorages,
                                HashMap<Item, Integer> usedCounts, List<ItemStack> consumed) {
        for (int i = 0; i < ingredients.length && i < grid.m_6643_(); i++) {
            Ingredient ingredient = ingredients[i];
            if (ingredient == null || ingredient.m_43947_()) continue;
            ItemStack extracted = SpecialRecipeHelper.extractIngredient(ingredient, player.m_150109_(), usedCounts,
                    backpacks, network, CraftingPlanManager.isIngredientNbtExact(ingredient), includeOptionalStorages);
            if (extracted.m_41619_()) return false;
            consumed.add(extracted);
            // The grid gets a copy, so the stack kept in consumed stays separate from the grid
            // slot.
            grid.m_6836_(i, extracted.m_41777_());
        }
        return true;
    }

    /**
     * When the binding applies, the answer depends only on it having both a level and a position,
     * and no scan runs. Otherwise every position in the cube is checked by its block's registry
     * key, stopping at the first match.
     */
    private static boolean hasWorktable(ServerPlayer player) {
        WirelessMachineBinding.BlockLookup bound = WirelessMachineBinding.lookupBlockPosition(player, WORKTABLE);
        if (bound.applicable()) return bound.level() != null && bound.pos() != null;
        ServerLevel level = player.m_284548_();
        BlockPos origin = player.m_20183_();
        for (int x = -SEARCH_RADIUS; x <= SEARCH_RADIUS; x++) {
            for (int y = -SEARCH_RADIUS; y <= SEARCH_RADIUS; y++) {
                for (int z = -SEARCH_RADIUS; z <= SEARCH_RADIUS; z++) {
                    ResourceLocation key = ForgeRegistries.BLOCKS.getKey(
                            level.m_8055_(origin.m_7918_(x, y, z)).m_60734_());
                    if (WORKTABLE.equals(key)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Each stack is returned as a copy; stacks that pass the m_41619_ check are skipped.
     */
    private static void rollback(ServerPlayer player, @Nullable Object network, List<ItemStack> consumed) {
        for (ItemStack stack : consumed) {
            if (!stack.m_41619_()) SpecialRecipeHelper.returnToBestStorage(player, network, stack.m_41777_());
        }
    }
}
