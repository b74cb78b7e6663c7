/*
 * Plans how to produce a target from a given inventory, using a depth-first search over a recipe
 * catalog that is compiled once and cached per RecipeManager. Each query builds a Context holding
 * a private InventoryLedger, the ordered list of actions taken, and the set of actions on the
 * current recursion path. expandAction supplies an action's inputs through ensureRequirement,
 * which takes stock first and otherwise tries ranked producing actions by recursing back into
 * expandAction. Savepoints let every failed branch roll back both the ledger and the step list.
 * Successful step lists are merged into a CraftingPlan, and PreparedQuery runs the same search
 * later on a snapshot, either as a plan or as a repeated max-craftable count.
 */
package com.calvaria.craftflow.crafting;

import com.calvaria.craftflow.CraftFlow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Searches the compiled recipe graph and returns an execution plan.
 *
 * <p>The cached compiled catalog holds recipe data only; every query starts from the caller's
 * inventory and mutates a private scratch ledger.</p>
 */
public final class CraftingResolver {
    public static final int MAX_PLAN_STEPS = 65_565;

    /** Upper bound for requested counts, shared by plan queries and the max-craftable search. */
    public static final int MAX_REQUESTED_COUNT = 1_000_000;

    /**
     * Budget for the synchronous entry points, enforced in Context.proceed: at most MAX_PLAN_STEPS
     * recorded steps, 750,000 operations and a deadline 0.5 seconds after the Context is created.
     */
    private static final QueryBudget FAST_BUDGET = new QueryBudget(MAX_PLAN_STEPS, 750_000L, 500_000_000L);
    /**
     * Used by PreparedQuery.executeThorough: more than ten times the operation budget of
     * FAST_BUDGET and a five-second deadline.
     */
    private static final QueryBudget THOROUGH_BUDGET = new QueryBudget(MAX_PLAN_STEPS, 8_000_000L, 5_000_000_000L);
    /**
     * Long.MAX_VALUE disables both the operation check and the deadline, and the step cap has no
     * effect because calculateMaxCraftable records no steps; apart from a failed run, only
     * cancellation or thread interruption ends that search.
     */
    private static final QueryBudget MAX_BUDGET = new QueryBudget(Integer.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
    /**
     * Synchronous entry points cannot be cancelled and rely on FAST_BUDGET alone.
     */
    private static final BooleanSupplier NEVER_CANCELLED = () -> false;

    /**
     * Both volatile fields are read without a lock in getCatalog and written together under the
     * class lock; getCatalog explains the ordering.
     */
    private static volatile RecipeCatalog cachedCatalog;
    private static volatile RecipeManager cachedRecipeManager;

    /**
     * maxSteps caps recorded steps, maxOperations caps calls to proceed, and maxNanos is converted
     * to an absolute deadline when a Context is built.
     */
    private record QueryBudget(int maxSteps, long maxOperations, long maxNanos) {}

    /**
     * Pairs a ledger savepoint with the step-list length, so that one rollback call undoes both.
     */
    private record Savepoint(InventoryLedger.Savepoint inventory, int stepCount) {}

    /**
     * Snapshot for a background analysis. The inventory and preferred map are copied when the query
     * is created, so callers can replace their inputs without affecting a running worker.
     */
    public static final class PreparedQuery {
        private final RecipeCatalog catalog;
        private final PlanAction root;
        private final List<ItemStack> available;
        private final int requestedCount;
        /**
         * Replaced on each executeThorough call, so it reflects the most recent run only; it stays
         * empty before any run and after a successful one, because materials are collected only on
         * failure.
         */
        private volatile List<String> lastMissing = List.of();
        @Nullable private final Map<ResourceLocation, ResourceLocation> preferredRecipes;

        private PreparedQuery(RecipeCatalog catalog, PlanAction root, List<ItemStack> available,
                int requestedCount, @Nullable Map<ResourceLocation, ResourceLocation> preferredRecipes) {
            this.catalog = catalog;
            this.root = root;
            this.available = copyStacks(available);
            // Clamped to 1..MAX_REQUESTED_COUNT, so a count of 0 or a negative count asks for one
            // item, and 2,000,000 asks for 1,000,000.
            this.requestedCount = Math.max(1, Math.min(MAX_REQUESTED_COUNT, requestedCount));
            this.preferredRecipes = preferredRecipes == null ? null : Map.copyOf(preferredRecipes);
        }

        /**
         * Each call builds a fresh Context from the snapshot, so repeated calls all start from the
         * same inventory.
         */
        public PlanQueryResult executeThorough(BooleanSupplier cancelled) {
            List<String> missing = new ArrayList<>();
            PlanQueryResult result = CraftingResolver.execute(catalog, root, available, requestedCount,
                    preferredRecipes, THOROUGH_BUDGET, cancelled, missing);
            this.lastMissing = List.copyOf(missing);
            return result;
        }

        public List<String> missingMaterials() {
            return lastMissing;
        }

        /**
         * Counts how many outputs can be made by expanding the root again and again in one
         * Context, so each run consumes what earlier runs left. The first failing run is rolled
         * back and ends the loop. The result is successful runs times the m_41613_ of the root
         * output, capped at MAX_REQUESTED_COUNT; for example, 3 runs at 4 each give 12.
         */
        public int calculateMaxCraftable(BooleanSupplier cancelled) {
            final long start = System.nanoTime();
            // With recordSteps false, no step list grows across a possibly large number of runs,
            // and the step limit never applies.
            Context context = new Context(catalog, available, preferredRecipes, MAX_BUDGET, cancelled, false);
            int produced = 0;
            int outputPerCraft = Math.max(1, root.output().m_41613_());

            // The product is taken in long so the test cannot overflow; at 4 per craft, the loop
            // stops after 250,000 runs.
            while ((long) produced * outputPerCraft < MAX_REQUESTED_COUNT) {
                Savepoint runStart = context.savepoint();
                if (!expandAction(root, context)) {
                    context.rollback(runStart);
                    break;
                }
                produced++;
                // Successful runs are never rolled back afterwards, so only the next run's
                // savepoint still matters once history is cleared.
                context.inventory.clearHistory();
            }

            // The last run can push the product past the cap, for example 999,999 plus 4, so the
            // result is clamped again.
            int result = (int) Math.min(MAX_REQUESTED_COUNT, (long) produced * outputPerCraft);
            CraftFlow.LOGGER.info(
                    "[MaxCraft] recipe={}, result={}, status={}, operations={}, elapsedMs={}",
                    root.id(), result, context.terminalStatus, context.operations,
                    (System.nanoTime() - start) / 1_000_000L);
            return result;
        }
    }

    /** Mutable per-query state which is never shared between query threads. */
    private static final class Context {
        final RecipeCatalog catalog;
        final InventoryLedger inventory;
        final List<PlanAction> steps = new ArrayList<>();
        /**
         * Branch keys of the actions currently being expanded on the recursion stack; expandAction
         * adds a key on entry and removes it in finally, so the set holds only the active chain.
         */
        final Set<String> path = new HashSet<>();
        @Nullable final Map<ResourceLocation, ResourceLocation> preferredRecipes;
        final QueryBudget budget;
        final BooleanSupplier cancelled;
        /**
         * False only for the max-craftable search, where steps stay empty and both step-limit
         * checks are skipped.
         */
        final boolean recordSteps;
        final long deadline;
        long operations;
        /**
         * NO_PLAN means the search may go on, and any other value is a stop reason that
         * exhausted() reports. ensureRequirement resets STEP_LIMIT back to NO_PLAN so it can try
         * other candidates.
         */
        PlanQueryResult.Status terminalStatus = PlanQueryResult.Status.NO_PLAN;

        Context(RecipeCatalog catalog, List<ItemStack> available,
                @Nullable Map<ResourceLocation, ResourceLocation> preferredRecipes,
                QueryBudget budget, BooleanSupplier cancelled) {
            this(catalog, available, preferredRecipes, budget, cancelled, true);
        }

        Context(RecipeCatalog catalog, List<ItemStack> available,
                @Nullable Map<ResourceLocation, ResourceLocation> preferredRecipes,
                QueryBudget budget, BooleanSupplier cancelled, boolean recordSteps) {
            this.catalog = catalog;
            this.inventory = new InventoryLedger(available);
            this.preferredRecipes = preferredRecipes;
            this.budget = budget;
            this.cancelled = cancelled;
            this.recordSteps = recordSteps;
            // An unlimited budget means there is no deadline; adding Long.MAX_VALUE to nanoTime
            // would overflow.
            this.deadline = budget.maxNanos() == Long.MAX_VALUE
                    ? Long.MAX_VALUE
                    : System.nanoTime() + budget.maxNanos();
        }

        /**
         * Charges one operation and decides whether the search may continue. Once the search is
         * cancelled, out of operations or timed out, every later call fails at once without
         * counting more. STEP_LIMIT is left out of that lasting set because ensureRequirement may
         * clear it and keep searching.
         */
        boolean proceed() {
            if (terminalStatus == PlanQueryResult.Status.CANCELLED
                    || terminalStatus == PlanQueryResult.Status.OPERATION_LIMIT
                    || terminalStatus == PlanQueryResult.Status.TIMEOUT) {
                return false;
            }
            operations++;
            if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                terminalStatus = PlanQueryResult.Status.CANCELLED;
                return false;
            }
            if (recordSteps && steps.size() >= budget.maxSteps()) {
                terminalStatus = PlanQueryResult.Status.STEP_LIMIT;
                return false;
            }
            if (operations > budget.maxOperations()) {
                terminalStatus = PlanQueryResult.Status.OPERATION_LIMIT;
                return false;
            }
            // The clock is read only on every 1024th operation to keep the check cheap, so a
            // timeout can be noticed up to 1023 operations late.
            if (deadline != Long.MAX_VALUE && (operations & 1023L) == 0L && System.nanoTime() > deadline) {
                terminalStatus = PlanQueryResult.Status.TIMEOUT;
                return false;
            }
            return true;
        }

        boolean exhausted() {
            return terminalStatus != PlanQueryResult.Status.NO_PLAN;
        }

        Savepoint savepoint() {
            return new Savepoint(inventory.savepoint(), steps.size());
        }

        /**
         * Trims the step list from the end back to the saved length, so steps recorded before the
         * savepoint are kept.
         */
        void rollback(Savepoint savepoint) {
            inventory.rollback(savepoint.inventory());
            while (steps.size() > savepoint.stepCount()) {
                steps.remove(steps.size() - 1);
            }
        }
    }

    private CraftingResolver() {
    }

    /**
     * Clears both cache fields under the same lock that getCatalog uses, so the next lookup
     * compiles a new catalog.
     */
    public static void invalidateCatalog() {
        synchronized (CraftingResolver.class) {
            cachedCatalog = null;
            cachedRecipeManager = null;
        }
    }

    /**
     * Compiles the catalog ahead of the first query, so that query does not bear the cost.
     */
    public static void warmCatalog(Level level) {
        getCatalog(level);
    }

    public static PreparedQuery prepareQuery(CraftingRecipe recipe, List<ItemStack> available,
            Level level, @Nullable Map<ResourceLocation, ResourceLocation> preferredRecipes) {
        return prepareQuery(recipe, available, level, preferredRecipes, 1);
    }

    /**
     * The root action's result comes from the recipe, evaluated with this level's registry access.
     */
    public static PreparedQuery prepareQuery(CraftingRecipe recipe, List<ItemStack> available,
            Level level, @Nullable Map<ResourceLocation, ResourceLocation> preferredRecipes,
            int requestedCount) {
        return prepareQuery(createCraftingAction(recipe, level), available, level,
                preferredRecipes, requestedCount);
    }

    public static PreparedQuery prepareQuery(PlanAction action, List<ItemStack> available, Level level,
            @Nullable Map<ResourceLocation, ResourceLocation> preferredRecipes) {
        return prepareQuery(action, available, level, preferredRecipes, 1);
    }

    public static PreparedQuery prepareQuery(PlanAction action, List<ItemStack> available, Level level,
            @Nullable Map<ResourceLocation, ResourceLocation> preferredRecipes, int requestedCount) {
        // The catalog is resolved here on the caller's thread, so the later query uses the catalog
        // current at preparation time even if the cache is invalidated in between.
        return new PreparedQuery(getCatalog(level), action, available, requestedCount, preferredRecipes);
    }

    public static List<ResourceLocation> resolveStepsFor(List<ItemStack> requirements,
            Map<Item, Integer> available, Level level) {
        return resolveStepsFor(requirements, available, level, null);
    }

    public static List<ResourceLocation> resolveStepsFor(List<ItemStack> requirements,
            Map<Item, Integer> available, Level level, @Nullable List<String> missing) {
        // Entries with non-positive counts are dropped before the search.
        return resolveStepsForStacks(requirements, stacksFromCounts(available), level, missing);
    }

    public static List<ResourceLocation> resolveStepsForStacks(List<ItemStack> requirements,
            List<ItemStack> available, Level level, @Nullable List<String> missing) {
        return resolveStepsForStacks(requirements, available, level, missing, null);
    }

    /**
     * Satisfies each requirement in turn against one shared Context, so later requirements see
     * what earlier ones consumed and produced. Returns the ids of every recorded step in execution
     * order. As soon as one requirement fails, it returns an empty list and names that requirement
     * in missing. An empty list also results when everything was already in stock.
     */
    public static List<ResourceLocation> resolveStepsForStacks(List<ItemStack> requirements,
            List<ItemStack> available, Level level, @Nullable List<String> missing,
            @Nullable Map<ResourceLocation, ResourceLocation> preferredRecipes) {
        Context context = new Context(getCatalog(level), available, preferredRecipes, FAST_BUDGET, NEVER_CANCELLED);
        for (ItemStack requirement : requirements) {
            if (requirement.m_41619_()) {
                continue;
            }
            // Passing null for consumedInputs means no crafting remainders are credited for
            // top-level requirements.
            if (!ensureRequirement(IngredientRequirement.of(requirement), context, null)) {
                if (missing != null) {
                    missing.add(requirement.m_41786_().getString());
                }
                return List.of();
            }
        }
        return context.steps.stream().map(PlanAction::id).toList();
    }

    @Nullable
    public static CraftingPlan createPlan(CraftingRecipe target, Map<Item, Integer> available,
            Level level, @Nullable Map<ResourceLocation, ResourceLocation> preferredRecipes,
            @Nullable List<String> missing) {
        return createPlanFromStacks(target, stacksFromCounts(available), level, preferredRecipes, missing);
    }

    @Nullable
    public static CraftingPlan createPlanFromStacks(CraftingRecipe target, List<ItemStack> available,
            Level level, @Nullable Map<ResourceLocation, ResourceLocation> preferredRecipes,
            @Nullable List<String> missing) {
        return createPlanForAction(createCraftingAction(target, level), available, level,
                preferredRecipes, missing);
    }

    @Nullable
    public static CraftingPlan createPlanForAction(PlanAction target, List<ItemStack> available,
            Level level, @Nullable Map<ResourceLocation, ResourceLocation> preferredRecipes,
            @Nullable List<String> missing) {
        // The search does one run with FAST_BUDGET; the failure status is not passed on to the
        // caller.
        return execute(getCatalog(level), target, available, 1, preferredRecipes, FAST_BUDGET,
                NEVER_CANCELLED, missing).plan();
    }

    /**
     * Expands the root once per required run in one Context, so each run draws on what earlier
     * runs left. The run count is the request divided by m_41613_ of the output, rounded up:
     * requesting 10 at 4 per run gives 3 runs, or 12 items. Too many runs fail up front, since
     * each successful run records at least one step. On failure, everything is rolled back before
     * collectMissing runs, so shortfalls are measured against the starting inventory.
     */
    private static PlanQueryResult execute(RecipeCatalog catalog, PlanAction root,
            List<ItemStack> available, int requestedCount,
            @Nullable Map<ResourceLocation, ResourceLocation> preferredRecipes, QueryBudget budget,
            BooleanSupplier cancelled, @Nullable List<String> missing) {
        Context context = new Context(catalog, available, preferredRecipes, budget, cancelled);
        int normalizedRequest = Math.max(1, Math.min(MAX_REQUESTED_COUNT, requestedCount));
        int outputsPerRun = Math.max(1, root.output().m_41613_());
        int runs = divideCeil(normalizedRequest, outputsPerRun);
        if (runs > budget.maxSteps()) {
            return PlanQueryResult.failure(PlanQueryResult.Status.STEP_LIMIT);
        }

        Savepoint runStart = context.savepoint();
        for (int run = 0; run < runs; run++) {
            if (!expandAction(root, context)) {
                context.rollback(runStart);
                if (missing != null) {
                    collectMissing(root, context, missing);
                }
                return PlanQueryResult.failure(context.terminalStatus);
            }
        }
        ItemStack finalOutput = root.output().m_255036_(requestedCount);
        return PlanQueryResult.success(planFromActions(finalOutput, context.steps));
    }

    /**
     * Supplies every input of one action, then credits its output to the ledger and records it as
     * a step. It refuses an action whose branch key is already on the current path, which stops
     * cycles such as A needing B needing A, while still allowing the same action in separate
     * branches. Any input failure rolls back everything this call did, including nested steps.
     * consumedInputs gathers the stacks actually taken, which are used for crafting remainders.
     */
    private static boolean expandAction(PlanAction action, Context context) {
        if (!context.proceed()) {
            return false;
        }
        String branchKey = branchKey(action);
        if (!context.path.add(branchKey)) {
            return false; // Prevent recursive dependency loops without rejecting every repeated stage.
        }

        Savepoint savepoint = context.savepoint();
        try {
            List<ItemStack> consumedInputs = new ArrayList<>();
            for (IngredientRequirement requirement : action.inputs()) {
                if (requirement.isEmpty()) {
                    continue;
                }
                if (!ensureRequirement(requirement, context, consumedInputs)) {
                    context.rollback(savepoint);
                    return false;
                }
            }
            // Remainders are credited only for crafting actions that carry a recipe, and they are
            // based on the exact stacks taken from the ledger.
            if (action.kind() == PlanAction.Kind.CRAFTING && action.craftingRecipe() != null) {
                addCraftingRemainders(consumedInputs, context.inventory);
            }
            // Charges one more operation before committing, so a limit reached at this point
            // discards the supplied inputs instead of recording the step.
            if (!context.proceed()) {
                context.rollback(savepoint);
                return false;
            }

            // Only a fully supplied action adds its output and records a step.
            context.inventory.add(action.output());
            if (context.recordSteps) {
                context.steps.add(action);
            }
            return true;
        } finally {
            // The key is removed even on an early return, so a sibling branch can use the same
            // action again.
            context.path.remove(branchKey);
        }
    }

    /**
     * Meets a requirement from stock first, then by producing the shortfall. With 3 needed and 1
     * in stock, 1 is taken and 2 are missing; a candidate making 4 per run then runs once, and the
     * 2 are taken from the updated ledger. Candidates are tried in score order, and each failed
     * candidate is rolled back to the state just after the stock was taken. Reusable requirements
     * give back their used stacks after durability is charged.
     */
    private static boolean ensureRequirement(IngredientRequirement requirement, Context context,
            @Nullable List<ItemStack> consumedInputs) {
        if (requirement.isEmpty()) {
            return true;
        }
        if (!context.proceed()) {
            return false;
        }

        Savepoint savepoint = context.savepoint();
        List<ItemStack> taken = new ArrayList<>();
        // Takes as much as stock can give, up to the full count; the remainder has to be produced
        // below.
        int fromStock = Math.min(requirement.count(),
                context.inventory.countMatching(requirement.ingredient()));
        if (fromStock > 0) {
            context.inventory.consumeMatching(requirement.ingredient(), fromStock, taken);
        }
        int missing = requirement.count() - fromStock;
        if (missing <= 0) {
            if (consumedInputs != null) {
                consumedInputs.addAll(taken);
            }
            if (requirement.reusable()) {
                restoreReusableAfterUse(taken, context.inventory, requirement.durabilityCost());
            }
            return true;
        }

        // Branch-level rollback gives each production candidate the same starting inventory.
        Savepoint candidatesSavepoint = context.savepoint();
        // Set when a candidate fails only for lack of step room, so that the overall failure
        // reports STEP_LIMIT instead of NO_PLAN.
        boolean stepLimitHit = false;
        for (PlanAction action : sortedCandidates(requirement, context)) {
            if (!context.proceed()) {
                return false;
            }
            ItemStack candidateOutput = action.output();
            if (candidateOutput.m_41619_() || candidateOutput.m_41613_() <= 0) {
                continue;
            }
            // An action already being expanded higher up would be refused by expandAction, so it
            // is skipped here without spending the call.
            if (context.path.contains(branchKey(action))) {
                continue;
            }
            // Skip actions that only move the item back and forth through a storage round trip.
            if (isReversibleStorageDetour(action, context)) {
                continue;
            }
            // Skip crafting recipes that need their own output as an input when none is available.
            if (action.kind() == PlanAction.Kind.CRAFTING
                    && action.craftingRecipe() != null
                    && requiresMissingSelfInput(action, candidateOutput, context.inventory)) {
                continue;
            }

            // Runs cover only the shortfall: 5 missing at 2 per run gives 3 runs, which leaves one
            // surplus item in the ledger.
            int runs = Math.max(1, divideCeil(missing, candidateOutput.m_41613_()));
            // A candidate whose runs alone would exceed the step budget is skipped before any work
            // is done on it.
            if (context.recordSteps && (long) context.steps.size() + runs > context.budget.maxSteps()) {
                stepLimitHit = true;
                continue;
            }

            boolean expandedAll = true;
            for (int run = 0; run < runs; run++) {
                if (!expandAction(action, context)) {
                    expandedAll = false;
                    break;
                }
            }
            List<ItemStack> regenerated = new ArrayList<>();
            // The whole shortfall is taken after all runs; if nested expansions used up what was
            // produced, this take fails and the candidate is dropped.
            if (expandedAll && context.inventory.consumeMatching(requirement.ingredient(), missing, regenerated)) {
                if (consumedInputs != null) {
                    consumedInputs.addAll(taken);
                    consumedInputs.addAll(regenerated);
                }
                if (requirement.reusable()) {
                    List<ItemStack> used = new ArrayList<>(taken);
                    used.addAll(regenerated);
                    restoreReusableAfterUse(used, context.inventory,
                            requirement.durabilityCost());
                }
                return true;
            }
            // A STEP_LIMIT from this candidate is cleared so the next candidate can still be
            // tried, while other stop reasons end the search.
            context.rollback(candidatesSavepoint);
            if (context.terminalStatus == PlanQueryResult.Status.STEP_LIMIT) {
                stepLimitHit = true;
                context.terminalStatus = PlanQueryResult.Status.NO_PLAN;
            } else if (context.exhausted()) {
                return false;
            }
        }

        // No candidate worked, so the stock taken at the start is undone as well.
        context.rollback(savepoint);
        if (stepLimitHit) {
            context.terminalStatus = PlanQueryResult.Status.STEP_LIMIT;
        }
        return false;
    }

    /**
     * Each used stack goes back to the ledger as a copy made with m_255036_(1). When m_41763_
     * holds, there is no true Unbreakable tag and the cost is positive, durabilityCost is added to
     * m_41773_. A copy whose new value would reach m_41776_ is dropped instead: at 10 with cost 1
     * it is dropped if the limit is 11, and returned at 11 if the limit is 20.
     */
    private static void restoreReusableAfterUse(List<ItemStack> used, InventoryLedger inventory,
            int durabilityCost) {
        for (ItemStack stack : used) {
            if (stack.m_41619_()) {
                continue;
            }
            ItemStack copy = stack.m_255036_(1);
            boolean unbreakable = copy.m_41782_() && copy.m_41783_().m_128471_("Unbreakable");
            if (copy.m_41763_() && !unbreakable && durabilityCost > 0) {
                int newDamage = copy.m_41773_() + durabilityCost;
                if (newDamage >= copy.m_41776_()) {
                    continue;
                }
                copy.m_41721_(newDamage);
            }
            inventory.add(copy);
        }
    }

    /**
     * Flags an action as a detour when one of its inputs is produced by an action already on the
     * path that consumes this action's output, which would turn X into Y only to turn Y back into
     * X. It also flags the action when an input is short in stock and every other producer of that
     * input consumes this action's output, so the input could only come from this output.
     */
    private static boolean isReversibleStorageDetour(PlanAction action, Context context) {
        for (IngredientRequirement requirement : action.inputs()) {
            if (requirement.isEmpty()) {
                continue;
            }
            for (PlanAction consumerOrStore : context.catalog.candidates(requirement.ingredient())) {
                if (!context.path.contains(branchKey(consumerOrStore))) {
                    continue;
                }
                for (IngredientRequirement next : consumerOrStore.inputs()) {
                    if (!next.isEmpty() && next.ingredient().test(action.output())) {
                        return true;
                    }
                }
            }
            // With enough of this input in stock, no producer is needed, so who produces it does
            // not matter.
            if (context.inventory.countMatching(requirement.ingredient()) >= requirement.count()) {
                continue;
            }

            boolean hasStorageTail = false;
            boolean hasSourceAction = false;
            for (PlanAction candidate : context.catalog.candidates(requirement.ingredient())) {
                if (candidate.id().equals(action.id())) {
                    continue;
                }
                boolean consumesAction = false;
                for (IngredientRequirement next : candidate.inputs()) {
                    if (!next.isEmpty() && next.ingredient().test(action.output())) {
                        consumesAction = true;
                        break;
                    }
                }
                if (consumesAction) {
                    hasStorageTail = true;
                } else {
                    hasSourceAction = true;
                }
            }
            if (hasStorageTail && !hasSourceAction) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scores are computed once per candidate, so the comparator does not re-score on every
     * comparison. The highest score comes first, and ties are broken by the id string so the order
     * is deterministic.
     */
    private static List<PlanAction> sortedCandidates(IngredientRequirement requirement, Context context) {
        List<PlanAction> candidates = new ArrayList<>(context.catalog.candidates(requirement.ingredient()));
        Map<ResourceLocation, Integer> scores = new HashMap<>(candidates.size());
        for (PlanAction candidate : candidates) {
            scores.put(candidate.id(), score(candidate, context));
        }
        candidates.sort(Comparator
                .comparingInt((PlanAction action) -> scores.get(action.id())).reversed()
                .thenComparing(action -> action.id().toString()));
        return candidates;
    }

    /**
     * Ranking weights: a preferred recipe for the output item (+1,000,000) outweighs everything
     * else. Holding a clean copy of the output adds 20,000, the base is 10,000 (8,000 for special
     * actions), batch size adds up to 4,096, and each input adds 1,000 when fully stocked or 250
     * when partly stocked. For example, a non-special action making 4 with two stocked inputs and
     * cost 300 scores 10,000+256+2,000-300 = 11,956.
     */
    private static int score(PlanAction option, Context context) {
        int score = 0;
        ResourceLocation outputId = ForgeRegistries.ITEMS.getKey(option.output().m_41720_());
        if (context.preferredRecipes != null && outputId != null
                && option.id().equals(context.preferredRecipes.get(outputId))) {
            score += 1_000_000;
        }
        if (context.inventory.containsClean(option.output().m_41720_())) {
            score += 20_000; // Reuse first, then craft.
        }
        score += option.isSpecial() ? 8_000 : 10_000;
        score += Math.min(64, option.output().m_41613_()) * 64; // Batch size bonus is capped at 64.
        for (IngredientRequirement input : option.inputs()) {
            if (input.isEmpty()) {
                continue;
            }
            int available = context.inventory.countMatching(input.ingredient());
            if (available >= input.count()) {
                score += 1_000;
            } else if (available > 0) {
                score += 250;
            }
        }
        // Subtract the estimated cost, capped at 500000.
        return score - Math.min(500_000, context.catalog.estimatedCost(option));
    }

    private static RecipeCatalog getCatalog(Level level) {
        RecipeManager manager = level.m_7465_();
        // Checked once without the lock, then again under it, so concurrent callers compile the
        // catalog only once. A different RecipeManager, for example after a reload, triggers a
        // recompile. The manager is read before the catalog, which is written before it, so a
        // matching manager never pairs with an older catalog.
        RecipeCatalog catalog = cachedRecipeManager == manager ? cachedCatalog : null;
        if (catalog != null) {
            return catalog;
        }
        synchronized (CraftingResolver.class) {
            catalog = cachedCatalog;
            if (catalog != null && cachedRecipeManager == manager) {
                return catalog;
            }
            long start = System.nanoTime();
            catalog = RecipeCatalog.compile(level);
            cachedCatalog = catalog;
            cachedRecipeManager = manager;
            CraftFlow.LOGGER.info("[Planner] compiled catalog: {} actions, {} outputs in {}ms",
                    catalog.size(), catalog.outputCount(), (System.nanoTime() - start) / 1_000_000L);
            return catalog;
        }
    }

    /**
     * Each slot whose ingredient fails the m_43947_ check becomes its own requirement of one, so
     * an ingredient used in three slots gives three separate requirements; the ledger still has to
     * supply all three.
     */
    private static PlanAction createCraftingAction(CraftingRecipe recipe, Level level) {
        List<IngredientRequirement> inputs = new ArrayList<>();
        for (Ingredient ingredient : recipe.m_7527_()) {
            if (!ingredient.m_43947_()) {
                inputs.add(IngredientRequirement.of(ingredient, 1));
            }
        }
        int[] dimensions = CraftingGridSize.of(recipe);
        return PlanAction.crafting(recipe, recipe.m_8043_(level.m_9598_()), inputs,
                dimensions[0], dimensions[1]);
    }

    /**
     * Merges consecutive actions with the same id and kind into one step with a repeat count,
     * while repeats that are not next to each other stay separate: A, A, B, A becomes A twice,
     * then B, then A. Crafting actions keep their recipe and grid size, and other actions keep
     * their id, output and display inputs.
     */
    private static CraftingPlan planFromActions(ItemStack finalOutput, List<PlanAction> actions) {
        CraftingPlan plan = new CraftingPlan(finalOutput.m_41777_());
        PlanAction previous = null;
        CraftingStep previousStep = null;
        for (PlanAction action : actions) {
            if (previous != null && previousStep != null
                    && previous.id().equals(action.id()) && previous.kind() == action.kind()) {
                previousStep.incrementRepeatCount();
                continue;
            }

            CraftingStep step;
            if (action.kind() == PlanAction.Kind.CRAFTING && action.craftingRecipe() != null) {
                step = new CraftingStep(action.craftingRecipe(), action.gridWidth(), action.gridHeight());
            } else {
                step = new CraftingStep(action.id(), action.output(), displayInputs(action.inputs()));
            }
            plan.addStep(step);
            previous = action;
            previousStep = step;
        }
        return plan;
    }

    /**
     * Builds the identity used for cycle detection from the id, the kind, the output item's
     * registry id and, when present, the output's m_41783_ text, so actions that share an id but
     * differ in output are told apart.
     */
    private static String branchKey(PlanAction action) {
        StringBuilder key = new StringBuilder(action.id().toString());
        key.append('|').append(action.kind());
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(action.output().m_41720_());
        if (itemId != null) {
            key.append('|').append(itemId);
        }
        if (action.output().m_41782_()) {
            key.append('|').append(action.output().m_41783_());
        }
        return key.toString();
    }

    /**
     * True when an input accepts the action's own output while the ledger holds none of it, so the
     * recipe could never be started.
     */
    private static boolean requiresMissingSelfInput(PlanAction action, ItemStack output,
            InventoryLedger inventory) {
        for (IngredientRequirement input : action.inputs()) {
            if (!input.isEmpty()
                    && input.ingredient().test(output)
                    && inventory.countMatching(input.ingredient()) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each consumed stack's remainder is multiplied by that stack's m_41613_ in long and capped at
     * Integer.MAX_VALUE; for example, a remainder of 1 from a stack of 3 adds 3.
     */
    private static void addCraftingRemainders(List<ItemStack> consumed, InventoryLedger inventory) {
        for (ItemStack stack : consumed) {
            if (stack.m_41619_()) {
                continue;
            }
            try {
                ItemStack remainder = stack.getCraftingRemainingItem();
                if (!remainder.m_41619_()) {
                    long count = (long) remainder.m_41613_() * stack.m_41613_();
                    inventory.add(remainder.m_255036_(count >= Integer.MAX_VALUE
                            ? Integer.MAX_VALUE : (int) count));
                }
            } catch (Throwable ignored) {
                // A failing remainder implementation is ignored.
            }
        }
    }

    /**
     * Reports only the root action's direct inputs that stock cannot cover, each with its
     * shortfall of at least 1: needing 4 with 1 in stock lists the name followed by x3. Shortfalls
     * deeper in the tree are not listed.
     */
    private static void collectMissing(PlanAction action, Context context, List<String> missing) {
        for (IngredientRequirement requirement : action.inputs()) {
            if (requirement.isEmpty()
                    || context.inventory.countMatching(requirement.ingredient()) >= requirement.count()) {
                continue;
            }
            ItemStack display = requirement.displayStack();
            int absentCount = Math.max(1, requirement.count() - context.inventory.countMatching(
                    requirement.ingredient()));
            // When m_41619_ is true for the display stack, a fixed placeholder name is used
            // instead.
            String name = display.m_41619_() ? "未知材料" : display.m_41786_().getString();
            missing.add(name + " x" + absentCount);
        }
    }

    private static List<ItemStack> displayInputs(List<IngredientRequirement> requirements) {
        List<ItemStack> stacks = new ArrayList<>();
        for (IngredientRequirement requirement : requirements) {
            if (requirement.isEmpty()) {
                continue;
            }
            ItemStack display = requirement.displayStack();
            if (!display.m_41619_()) {
                stacks.add(display);
            }
        }
        return stacks;
    }

    /**
     * Entries with zero or negative counts are dropped.
     */
    private static List<ItemStack> stacksFromCounts(Map<Item, Integer> counts) {
        List<ItemStack> stacks = new ArrayList<>();
        for (Map.Entry<Item, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > 0) {
                stacks.add(new ItemStack(entry.getKey(), entry.getValue()));
            }
        }
        return stacks;
    }

    /**
     * Stacks for which m_41619_ is true are dropped; the rest are copied and returned in an
     * unmodifiable list, which decouples the snapshot from the caller's stacks.
     */
    private static List<ItemStack> copyStacks(List<ItemStack> source) {
        List<ItemStack> copied = new ArrayList<>(source.size());
        for (ItemStack stack : source) {
            if (!stack.m_41619_()) {
                copied.add(stack.m_41777_());
            }
        }
        return List.copyOf(copied);
    }

    /**
     * Uses long arithmetic so that numerator plus denominator minus 1 cannot overflow int; every
     * caller passes a denominator of at least 1, and 10 over 4 gives 3.
     */
    private static int divideCeil(int numerator, int denominator) {
        return (int) (((long) numerator + denominator - 1L) / denominator);
    }
}
