/*
 * Builds an immutable catalog of plan actions from a level's crafting recipes plus an optional
 * special-recipe index, keyed by action id and by output item, with an estimated cost for each
 * action. compile gathers the actions, groups them by output item and freezes both maps.
 * estimateCosts then seeds every action with a raw price and lowers it by relaxation: whenever a
 * producer gets cheaper, the actions that consume its output are queued and re-priced. Lookups
 * afterwards use the precomputed candidate lists when they exist and build a list on demand
 * otherwise.
 */
package com.calvaria.craftflow.crafting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

final class RecipeCatalog {
    /**
     * Price per unit of an input with no cheaper producer. It is the seed price of every input,
     * and it also caps what one input unit can cost in relaxedCost.
     */
    private static final int RAW_INPUT_COST = 32;
    /**
     * Maps each output item to the actions producing it, in compile order, with immutable lists.
     */
    private final Map<Item, List<PlanAction>> producersByItem;
    private final Map<ResourceLocation, PlanAction> actionsById;
    /**
     * Relaxed cost per action id, capped at Integer.MAX_VALUE / 4.
     */
    private final Map<ResourceLocation, Integer> estimatedCosts;
    /**
     * Keyed by Ingredient identity, so an equal but distinct Ingredient instance misses here and
     * goes through buildCandidates instead.
     */
    private final Map<Ingredient, List<PlanAction>> candidatesByIngredient;

    private RecipeCatalog(
            Map<Item, List<PlanAction>> producersByItem,
            Map<ResourceLocation, PlanAction> actionsById,
            Map<ResourceLocation, Integer> estimatedCosts,
            Map<Ingredient, List<PlanAction>> candidatesByIngredient
    ) {
        this.producersByItem = producersByItem;
        this.actionsById = actionsById;
        this.estimatedCosts = estimatedCosts;
        this.candidatesByIngredient = candidatesByIngredient;
    }

    static RecipeCatalog compile(Level level) {
        RecipeManager manager = level.m_7465_();
        CraftingPlanManager.getRecipeIndexForLevel(level);
        // A later action with an existing id replaces the stored value, so a special entry can
        // override a crafting recipe with the same id.
        LinkedHashMap<ResourceLocation, PlanAction> actions = new LinkedHashMap<>();
        for (CraftingRecipe recipe : manager.m_44013_(RecipeType.f_44107_)) {
            PlanAction action = craftingAction(recipe, level);
            if (!action.output().m_41619_()) {
                actions.put(action.id(), action);
            }
        }
        // Special entries put before a LinkageError stay in actions, so a failure partway through
        // keeps a partial set.
        try {
            for (List<CraftingPlanManager.SpecialRecipeEntry> recipes
                    : CraftingPlanManager.getSpecialRecipeIndex(level).values()) {
                for (CraftingPlanManager.SpecialRecipeEntry entry : recipes) {
                    PlanAction action = PlanAction.special(
                            entry.recipeId(),
                            entry.output(),
                            entry.requirements()
                    );
                    if (!action.output().m_41619_()) {
                        actions.put(action.id(), action);
                    }
                }
            }
        } catch (LinkageError ignored) {
            // Special recipe index is unavailable; continue with crafting recipes only.
        }
        Map<Item, List<PlanAction>> byOutput = new HashMap<>();
        for (PlanAction action : actions.values()) {
            byOutput.computeIfAbsent(action.output().m_41720_(), ignored -> new ArrayList<>())
                    .add(action);
        }
        Map<Item, List<PlanAction>> frozenProducers = new HashMap<>();
        byOutput.forEach((item, values) -> frozenProducers.put(item, List.copyOf(values)));
        // Map.copyOf does not keep the LinkedHashMap order, so estimateCosts walks actions in an
        // unspecified order; per-item producer lists keep compile order.
        Map<ResourceLocation, PlanAction> frozenActions = Map.copyOf(actions);
        Map<Item, List<PlanAction>> frozen = Map.copyOf(frozenProducers);
        CostModel model = estimateCosts(frozenActions, frozen);
        return new RecipeCatalog(
                frozen,
                frozenActions,
                model.costs(),
                model.candidates()
        );
    }

    int size() {
        return actionsById.size();
    }

    int outputCount() {
        return producersByItem.size();
    }

    /**
     * Returns the list cached during cost estimation for this exact instance; otherwise it builds
     * a new list on every call without storing it.
     */
    List<PlanAction> candidates(Ingredient ingredient) {
        List<PlanAction> candidates = candidatesByIngredient.get(ingredient);
        return candidates != null
                ? candidates
                : buildCandidates(ingredient, producersByItem);
    }

    int estimatedCost(PlanAction action) {
        // Unknown actions get the same cap used elsewhere; four such values still sum below
        // Integer.MAX_VALUE.
        return estimatedCosts.getOrDefault(action.id(), Integer.MAX_VALUE / 4);
    }

    /**
     * Collects producers for each distinct item the ingredient lists and dedupes them by action id
     * in first-seen order.
     */
    private static List<PlanAction> buildCandidates(
            Ingredient ingredient,
            Map<Item, List<PlanAction>> producersByItem
    ) {
        LinkedHashMap<ResourceLocation, PlanAction> candidates = new LinkedHashMap<>();
        Set<Item> seenItems = new HashSet<>();
        for (ItemStack choice : ingredient.m_43908_()) {
            // Skips stacks for which m_41619_ is true and repeated items, so each item's producers
            // are scanned once.
            if (choice.m_41619_() || !seenItems.add(choice.m_41720_())) {
                continue;
            }
            List<PlanAction> producers = producersByItem.get(choice.m_41720_());
            if (producers == null) {
                continue;
            }
            for (PlanAction action : producers) {
                // Tests the actual output stack, so a producer of the right item can still be
                // rejected when its stack fails the ingredient.
                if (ingredient.test(action.output())) {
                    candidates.put(action.id(), action);
                }
            }
        }
        return List.copyOf(candidates.values());
    }

    /**
     * Each ingredient for which m_43947_ is false becomes its own requirement of count 1, so one
     * ingredient used in three slots yields three requirements.
     */
    private static PlanAction craftingAction(CraftingRecipe recipe, Level level) {
        List<IngredientRequirement> inputs = new ArrayList<>();
        for (Ingredient ingredient : recipe.m_7527_()) {
            if (!ingredient.m_43947_()) {
                inputs.add(IngredientRequirement.of(ingredient, 1));
            }
        }
        int[] gridSize = CraftingGridSize.of(recipe);
        return PlanAction.crafting(
                recipe,
                recipe.m_8043_(level.m_9598_()),
                inputs,
                gridSize[0],
                gridSize[1]
        );
    }

    private static CostModel estimateCosts(
            Map<ResourceLocation, PlanAction> actions,
            Map<Item, List<PlanAction>> producersByItem
    ) {
        // Seeds each action with staticRawCost, e.g. cost 1 with two single-unit inputs gives 1 +
        // 2 * 32 = 65.
        Map<ResourceLocation, Integer> costs = new HashMap<>();
        for (PlanAction action : actions.values()) {
            costs.put(action.id(), staticRawCost(action));
        }
        // Identity keys let requirements sharing one Ingredient instance compute producers once.
        Map<Ingredient, List<PlanAction>> candidates = new IdentityHashMap<>();
        // Reverse edges from producer id to consuming actions, so a cost drop can be pushed to
        // consumers.
        Map<ResourceLocation, List<PlanAction>> dependents = new HashMap<>();
        for (PlanAction action : actions.values()) {
            for (IngredientRequirement requirement : action.inputs()) {
                if (requirement.isEmpty()) {
                    continue;
                }
                List<PlanAction> ingredientCandidates = candidates.computeIfAbsent(
                        requirement.ingredient(),
                        ingredient -> producersFor(ingredient, producersByItem)
                );
                for (PlanAction candidate : ingredientCandidates) {
                    // Self-production is ignored here and in relaxedCost, so an action never
                    // requeues or prices itself. A consumer listed twice under one producer is
                    // queued once because of the queued set.
                    if (!candidate.id().equals(action.id())) {
                        dependents.computeIfAbsent(candidate.id(), ignored -> new ArrayList<>())
                                .add(action);
                    }
                }
            }
        }
        // Every action is relaxed once; queued mirrors queue membership so no action sits in the
        // queue twice.
        ArrayDeque<PlanAction> queue = new ArrayDeque<>(actions.values());
        Set<ResourceLocation> queued = new HashSet<>(actions.keySet());
        while (!queue.isEmpty()) {
            PlanAction action = queue.removeFirst();
            queued.remove(action.id());
            int next = relaxedCost(action, costs, candidates);
            int current = costs.getOrDefault(action.id(), Integer.MAX_VALUE / 4);
            // Costs only move down. Example: A has cost 1 and needs 2 X, and B makes X at 10; A
            // goes from 65 to 1 + 2 * 10 = 21.
            if (next >= current) {
                continue;
            }
            // After an improvement, each consumer of this action's output is requeued to re-price
            // against the new cost.
            costs.put(action.id(), next);
            for (PlanAction dependent : dependents.getOrDefault(action.id(), List.of())) {
                if (queued.add(dependent.id())) {
                    queue.addLast(dependent);
                }
            }
        }
        // The candidates wrapper is an unmodifiable view that keeps identity lookup.
        return new CostModel(
                Map.copyOf(costs),
                Collections.unmodifiableMap(candidates)
        );
    }

    private static int relaxedCost(
            PlanAction action,
            Map<ResourceLocation, Integer> costs,
            Map<Ingredient, List<PlanAction>> candidates
    ) {
        long total = action.cost();
        for (IngredientRequirement requirement : action.inputs()) {
            if (requirement.isEmpty()) {
                continue;
            }
            // Starting at RAW_INPUT_COST means a producer costing more than 32 is never preferred
            // over the raw price.
            int best = RAW_INPUT_COST;
            for (PlanAction candidate : candidates.getOrDefault(
                    requirement.ingredient(),
                    List.of()
            )) {
                if (candidate.id().equals(action.id())) {
                    continue;
                }
                best = Math.min(
                        best,
                        costs.getOrDefault(candidate.id(), Integer.MAX_VALUE / 4)
                );
            }
            // Long arithmetic avoids overflow, and the method returns the cap as soon as the total
            // reaches it.
            total += (long) best * requirement.count();
            if (total >= Integer.MAX_VALUE / 4) {
                return Integer.MAX_VALUE / 4;
            }
        }
        return (int) total;
    }

    /**
     * Same collection rule as buildCandidates; used while estimating costs to fill the
     * identity-keyed cache.
     */
    private static List<PlanAction> producersFor(
            Ingredient ingredient,
            Map<Item, List<PlanAction>> producersByItem
    ) {
        LinkedHashMap<ResourceLocation, PlanAction> result = new LinkedHashMap<>();
        Set<Item> seenItems = new HashSet<>();
        for (ItemStack choice : ingredient.m_43908_()) {
            if (choice.m_41619_() || !seenItems.add(choice.m_41720_())) {
                continue;
            }
            List<PlanAction> values = producersByItem.get(choice.m_41720_());
            if (values == null) {
                continue;
            }
            for (PlanAction action : values) {
                if (ingredient.test(action.output())) {
                    result.put(action.id(), action);
                }
            }
        }
        return List.copyOf(result.values());
    }

    private static int staticRawCost(PlanAction action) {
        long total = action.cost();
        for (IngredientRequirement requirement : action.inputs()) {
            if (!requirement.isEmpty()) {
                total += (long) RAW_INPUT_COST * requirement.count();
            }
        }
        // Clamps to the shared cap so seeded costs never exceed the sentinel for unknown actions.
        return total >= Integer.MAX_VALUE / 4 ? Integer.MAX_VALUE / 4 : (int) total;
    }

    /**
     * Carries the relaxed costs and the cached candidate lists into the constructor.
     */
    private record CostModel(
            Map<ResourceLocation, Integer> costs,
            Map<Ingredient, List<PlanAction>> candidates
    ) {
    }
}
