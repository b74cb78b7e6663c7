/*
 * Plans and runs multi-step crafting for each player on the server. Preview and max-craftable
 * requests take a snapshot of the player's available stacks, give a prepared resolver query to
 * PreviewPlanningService, and send the result back as a network payload. An execute request
 * becomes an ExecutionJob keyed by the player's UUID, and the end of each server tick advances
 * those jobs one action at a time under a shared budget. Each job holds intermediate items in its
 * own virtual lists. Finishing, failing, aborting, replacing or clearing a job drains those lists
 * back to the player or storage and ends any bounty execution.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.config.CraftFlowConfig;
import com.calvaria.craftflow.crafting.CraftingGridSize;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.CraftingResolver;
import com.calvaria.craftflow.crafting.CraftingStep;
import com.calvaria.craftflow.crafting.IngredientRequirement;
import com.calvaria.craftflow.crafting.PlanAction;
import com.calvaria.craftflow.crafting.PlanProjection;
import com.calvaria.craftflow.crafting.PlanQueryResult;
import com.calvaria.craftflow.network.MaxCraftableResponsePayload;
import com.calvaria.craftflow.network.PreviewResponsePayload;
import com.calvaria.craftflow.network.PseudoCraftNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.PacketDistributor;

public final class RecursiveExecutionCore {

    /**
     * Caps how many alternative recipe ids one preview step may carry in the payload.
     */
    private static final int MAX_OPTIONS = 64;
    /**
     * Together with the nanosecond limit below, this is a budget shared by all jobs in one tick:
     * at most 64 counted actions and 4,000,000 ns (4 ms) of wall time, whichever runs out first.
     */
    private static final int MAX_EXECUTION_ACTIONS_PER_TICK = 64;
    private static final long MAX_EXECUTION_NANOS_PER_TICK = 4_000_000L;

    /**
     * Holds at most one job per player UUID. Insertion order decides which job each round of
     * advanceExecutions visits first; a replaced job is removed and re-put, so it moves to the
     * end.
     */
    private static final Map<UUID, ExecutionJob> EXECUTIONS = new LinkedHashMap<>();

    private RecursiveExecutionCore() {}

    public static void captureCraftingNetwork(ServerPlayer player) { }
    public static void clearCraftingNetwork(ServerPlayer player) { }

    /**
     * With a running job, returns its virtual items, deferred segment outputs and any recorded
     * execution outputs through the job's captured network, releases buffered async output, then
     * ends the bounty run. Without a job, recorded outputs are still returned, with a null
     * network.
     */
    public static void clearPlayerState(ServerPlayer player) {
        PreviewPlanningService.cancel(player.m_20148_());
        ExecutionJob job = EXECUTIONS.remove(player.m_20148_());
        if (job != null) {
            restore(player, job.network, drainVirtual(job.virtual));
            restore(player, job.network, drainVirtual(job.deferredSegmentOutputs));
            restore(player, job.network, SpecialRecipeHelper.drainExecutionOutputs(player));
            AsyncSpecialOutputTracker.releaseBuffered(player);
            endBountyExecution(player, job);
        } else {
            restore(player, null, SpecialRecipeHelper.drainExecutionOutputs(player));
        }
    }

    /**
     * The helper trackers run in every phase, but jobs advance only in the END phase, so each tick
     * spends at most one budget on executions.
     */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        AsyncSpecialOutputTracker.onServerTick(event);
        SpecialRecipePluginRegistry.onServerTick(event);
        if (event.phase == TickEvent.Phase.END) advanceExecutions(event.getServer());
    }

    public static void onSpecialOutputJoin(EntityJoinLevelEvent event) {
        AsyncSpecialOutputTracker.onEntityJoin(event);
    }

    public static void onContainerOpen(PlayerContainerEvent.Open event) {
    }

    public static void handlePreviewRequest(ServerPlayer player, ResourceLocation targetRecipeId, boolean useNetwork, int craftCount) {
        Level level = player.m_284548_();
        Optional<?> targetRecipe = level.m_7465_().m_44043_(targetRecipeId);
        // An id that is not a CraftingRecipe falls back to a special entry built from the plugin
        // registry. If there is none, a preview error is sent and no query is queued.
        if (!(targetRecipe.orElse(null) instanceof CraftingRecipe target)) {
            CraftingPlanManager.SpecialRecipeEntry special = findFinalSpecial(targetRecipeId, level);
            if (special == null) {
                SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.recipe.unavailable", targetRecipeId);
                return;
            }
            PlanAction specialAction = PlanAction.special(targetRecipeId, special.output(), special.requirements());
            // The same snapshot list goes to both the deferred query and sendPlan, so step
            // alternatives and projected rows are computed against the stacks the query saw.
            List<ItemStack> specialAllAvailable = available(player, useNetwork);
            PreviewPlanningService.submitDeferred(player, () -> CraftingResolver.prepareQuery(specialAction, specialAllAvailable, level, null, craftCount), (p, result, query) -> sendPlan(p, result, useNetwork, specialAllAvailable, query));
            return;
        }

        List<ItemStack> allAvailable = available(player, useNetwork);
        PreviewPlanningService.submitDeferred(
            player,
            () -> CraftingResolver.prepareQuery(target, allAvailable, level, null, craftCount),
            (p, result, query) -> sendPlan(p, result, useNetwork, allAvailable, query));
    }

    public static void handlePreviewRequestWithSelections(
        ServerPlayer player, List<ResourceLocation> selectedIds, ResourceLocation targetRecipeId,
        boolean useNetwork, int craftCount) {
        // A null or empty selection is rejected before any lookup, because the target falls back
        // to the last selected id.
        if (selectedIds == null || selectedIds.isEmpty()) {
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.plan.selection_empty");
            return;
        }
        // A null target defaults to the last selection, for example selections [a, b, c] give
        // target c.
        ResourceLocation target = targetRecipeId == null ? selectedIds.get(selectedIds.size() - 1) : targetRecipeId;
        Level level = player.m_284548_();
        // The preferred-recipe map built from the selections is what separates this path from
        // handlePreviewRequest, which passes null instead.
        Map<ResourceLocation, ResourceLocation> preferred = CraftingPlanManager.buildPreferredRecipes(selectedIds, level);
        Optional<?> targetRecipe = level.m_7465_().m_44043_(target);
        List<ItemStack> allAvailable = available(player, useNetwork);
        if (!(targetRecipe.orElse(null) instanceof CraftingRecipe targetCrafting)) {
            CraftingPlanManager.SpecialRecipeEntry special = findFinalSpecial(target, level);
            if (special == null) {
                SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.recipe.unavailable", target);
                return;
            }
            PlanAction specialAction = PlanAction.special(target, special.output(), special.requirements());
            PreviewPlanningService.submitDeferred(player, () -> CraftingResolver.prepareQuery(specialAction, allAvailable, level, preferred, craftCount), (p, result, query) -> sendPlan(p, result, useNetwork, allAvailable, query));
            return;
        }
        PreviewPlanningService.submitDeferred(
            player,
            () -> CraftingResolver.prepareQuery(targetCrafting, allAvailable, level, preferred, craftCount),
            (p, result, query) -> sendPlan(p, result, useNetwork, allAvailable, query));
    }

    public static void handleMaxCraftableRequest(ServerPlayer player, ResourceLocation targetRecipeId, boolean useNetwork) {
        Level level = player.m_284548_();
        Optional<?> targetRecipe = level.m_7465_().m_44043_(targetRecipeId);
        if (!(targetRecipe.orElse(null) instanceof CraftingRecipe target)) {
            CraftingPlanManager.SpecialRecipeEntry special = findFinalSpecial(targetRecipeId, level);
            // An unknown recipe answers with 0 rather than an error, so the client always gets a
            // max-craftable reply for the id it asked about.
            if (special == null) {
                sendMax(player, targetRecipeId, 0);
                return;
            }
            PlanAction specialAction = PlanAction.special(targetRecipeId, special.output(), special.requirements());
            List<ItemStack> specialAllAvailable = available(player, useNetwork);
            // The query is prepared for a single craft; the craftable count handed to sendMax
            // comes from submitMaxDeferred.
            PreviewPlanningService.submitMaxDeferred(player, () -> CraftingResolver.prepareQuery(specialAction, specialAllAvailable, level, null, 1), (p, craftable) -> sendMax(p, targetRecipeId, craftable));
            return;
        }
        List<ItemStack> allAvailable = available(player, useNetwork);
        PreviewPlanningService.submitMaxDeferred(
            player,
            () -> CraftingResolver.prepareQuery(target, allAvailable, level, null, 1),
            (p, craftable) -> sendMax(p, targetRecipeId, craftable));
    }

    public static void execute(
        ServerPlayer player, List<ResourceLocation> stepIds, List<Integer> stepRepeatCounts, boolean useNetwork,
        List<Integer> spiritStepIndices, List<Integer> selectedPathIndices, boolean outputToNetwork,
        int finalRequestedCount) {
        // A missing or empty step list is refused before any job state changes, so a running job
        // survives a bad request.
        if (stepIds == null || stepIds.isEmpty()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.plan.execution_empty");
            return;
        }
        Level level = player.m_284548_(); long total = 0; RecipeManager manager = level.m_7465_();
        // Validates the whole list before touching state. A final-only recipe is allowed only at
        // the last index. Repeat counts are floored at 1 and default to 1 past the end of
        // stepRepeatCounts, so counts [3, 0] for three ids total 3 + 1 + 1 = 5. A total above
        // MAX_PLAN_STEPS is refused with the empty-plan message.
        for (int i = 0; i < stepIds.size(); i++) { var recipe = manager.m_44043_(stepIds.get(i)).orElse(null); if (SpecialRecipePluginRegistry.isFinalOnly(stepIds.get(i), recipe, level) && i != stepIds.size() - 1) { SpecialRecipeHelper.sendError(player, "message.craftflow.plan.final_only"); return; } total += i < stepRepeatCounts.size() ? Math.max(1, stepRepeatCounts.get(i)) : 1; if (total > CraftingResolver.MAX_PLAN_STEPS) { SpecialRecipeHelper.sendError(player, "message.craftflow.plan.execution_empty"); return; } }
        // The old job is removed and emptied before the new one is built. The ExecutionJob
        // constructor calls the bounty integration's beginExecution, so the old run's endExecution
        // has to come first.
        ExecutionJob oldJob = EXECUTIONS.remove(player.m_20148_());
        if (oldJob != null) {
            restore(player, oldJob.network, drainVirtual(oldJob.virtual));
            restore(player, oldJob.network, drainVirtual(oldJob.deferredSegmentOutputs));
            restore(player, oldJob.network, SpecialRecipeHelper.drainExecutionOutputs(player));
            AsyncSpecialOutputTracker.releaseBuffered(player);
            endBountyExecution(player, oldJob);
        }
        // No crafting happens here; the job only runs later from onServerTick.
        EXECUTIONS.put(player.m_20148_(), new ExecutionJob(player, stepIds, stepRepeatCounts, useNetwork, outputToNetwork, finalRequestedCount));
    }

    private static void advanceExecutions(MinecraftServer server) {
        // An empty map returns at once. Otherwise the deadline and action count bound the whole
        // call, not a single job.
        if (EXECUTIONS.isEmpty()) return; long deadline = System.nanoTime() + MAX_EXECUTION_NANOS_PER_TICK; int actions = 0; boolean progressed = true;
        // Rounds repeat while at least one job did work, so a single busy job can use the whole
        // budget once the others are idle.
        while (progressed && actions < MAX_EXECUTION_ACTIONS_PER_TICK && System.nanoTime() < deadline) {
            progressed = false;
            // Iterates over a copy because advanceOne can remove jobs from EXECUTIONS through
            // finish, fail or abort.
            for (ExecutionJob job : List.copyOf(EXECUTIONS.values())) {
                if (actions >= MAX_EXECUTION_ACTIONS_PER_TICK || System.nanoTime() >= deadline) break;
                // Skips a job that was removed or replaced by a newer execute during this round,
                // since advancing a stale job would act on items the player no longer owns.
                if (EXECUTIONS.get(job.playerId) != job) continue; ServerPlayer player = server.m_6846_().m_11259_(job.playerId);
                // A job whose player is no longer in the player list is only dropped from the map.
                // Only calls that return true use up budget and keep the outer loop going.
                if (player == null) { EXECUTIONS.remove(job.playerId, job); continue; } if (advanceOne(player, job)) { actions++; progressed = true; }
            }
        }
    }

    /**
     * Runs at most one repetition of the current step. It returns true when it did work or ended
     * the job by failure or abort, and false when it only waited or finished an already complete
     * job.
     */
    private static boolean advanceOne(ServerPlayer player, ExecutionJob job) {
        // Outputs that special recipes recorded since the last call, such as delayed async
        // results, join the virtual pool before anything else.
        for (ItemStack output : SpecialRecipeHelper.drainExecutionOutputs(player)) addVirtual(job.virtual, output);
        // While async output is still buffered the job makes no progress and reports no action, so
        // waiting costs no budget.
        if (job.waitingForBufferedOutput) { if (AsyncSpecialOutputTracker.hasBuffered(player)) return false; job.waitingForBufferedOutput = false; }
        // Catches a job that completed its last step but had to wait for buffered output; it is
        // finished here.
        if (job.complete()) { finishExecution(player, job); return false; }
        Level level = player.m_284548_(); ResourceLocation recipeId = job.currentId(); Recipe<?> raw = level.m_7465_().m_44043_(recipeId).orElse(null);
        if (raw instanceof CraftingRecipe recipe) {
            List<ItemStack> grid = new ArrayList<>();
            for (Ingredient ingredient : recipe.m_7527_()) {
                // Slots whose ingredient passes m_43947_ get the placeholder stack, so grid
                // positions stay aligned with the recipe's ingredient order for buildContainer.
                if (ingredient.m_43947_()) { grid.add(ItemStack.f_41583_); continue; }
                // Takes one item per slot: first from the virtual pool, then through
                // SpecialRecipeHelper from inventory, backpacks and network.
                ItemStack supplied = extractExecutionIngredient(ingredient, job.virtual, job.inventory, job.noVirtualItems, job.backpacks, job.network, CraftingPlanManager.isIngredientNbtExact(ingredient), job.remote);
                // On a shortfall the items already placed in this grid go back to storage before
                // the job fails, so a half-built grid loses nothing.
                if (supplied.m_41619_()) { restore(player, job.network, grid); failExecution(player, job, "message.craftflow.material.missing", SpecialRecipeHelper.getIngredientName(ingredient)); return true; }
                grid.add(supplied);
            }
            // The result goes to the deferred list rather than virtual. Later repetitions of the
            // same step therefore cannot consume it; it becomes usable when advanceCursor closes
            // the segment. Remainders go straight into virtual.
            CraftingContainer container = buildContainer(recipe, grid); ItemStack output = recipe.m_5874_(container, level.m_9598_()); addVirtual(job.deferredSegmentOutputs, output);
            for (ItemStack remainder : recipe.m_7457_(container)) addVirtual(job.virtual, remainder);
        } else {
            // A non-crafting recipe, or an id the recipe manager lacks, is tried as a supported
            // processing recipe first.
            Recipe<?> processing = raw != null ? raw : OptionalProcessingCompat.findRecipe(level, recipeId);
            if (processing != null && OptionalProcessingCompat.isSupported(processing)) {
                // Without the required machine block the job fails before any input is taken.
                if (!OptionalProcessingCompat.hasRequiredBlock(processing, player)) { failExecution(player, job, "message.craftflow.processing.machine_missing"); return true; }
                List<ItemStack> inputs = new ArrayList<>();
                // Each requirement is extracted one item at a time, count times. A count of 3
                // means three single-item extractions, and any shortfall returns every input
                // gathered so far before failing.
                for (IngredientRequirement requirement : OptionalProcessingCompat.requirements(processing)) { Ingredient ingredient = requirement.ingredient(); for (int i = 0; i < requirement.count(); i++) { ItemStack supplied = extractExecutionIngredient(ingredient, job.virtual, job.inventory, job.noVirtualItems, job.backpacks, job.network, CraftingPlanManager.isIngredientNbtExact(ingredient), job.remote); if (supplied.m_41619_()) { restore(player, job.network, inputs); failExecution(player, job, "message.craftflow.material.missing", SpecialRecipeHelper.getIngredientName(ingredient)); return true; } inputs.add(supplied); } }
                // The processing output is deferred like a crafting output. This path advances and
                // finishes on its own, without looking at buffered output.
                addVirtual(job.deferredSegmentOutputs, OptionalProcessingCompat.getOutput(processing, level)); job.advanceCursor(); if (job.complete()) finishExecution(player, job); return true;
            }
            CraftingPlanManager.SpecialRecipeEntry special = findFinalSpecial(recipeId, level);
            // A bounty submission step runs only inside a bounty execution. If the pending
            // submission records an error or cannot be invoked, the job is aborted.
            if (job.bountyExecution && isBountySubmissionId(recipeId)) {
                // Return leftover virtual items before the pending bounty submission runs.
                restore(player, job.network, drainVirtual(job.virtual));
                if (!invokeBountyPending(player)) { abortExecution(player, job); return true; }
                job.advanceCursor(); if (job.complete()) finishExecution(player, job);
                return true;
            } else if (!job.virtual.isEmpty() && special != null) {
                // Only the stacks matching the special entry's requirements leave the virtual
                // pool, going to the network when the job is remote and to the inventory
                // otherwise, so the plugin can find them. The rest stay virtual.
                materializeRequirements(player, job.network, job.remote, job.virtual, special.requirements());
            } else if (!job.virtual.isEmpty() && special == null) {
                // Without a special entry, every virtual item is moved out before the plugin runs.
                List<ItemStack> drained = drainVirtual(job.virtual);
                if (job.remote) restore(player, job.network, drained); else restoreToInventory(player, drained);
            }
            // Clearing recorded outputs first means only what this run records is collected
            // afterwards. A recipe already run in this job has its success message suppressed, so
            // repeats do not repeat the chat message.
            SpecialRecipeHelper.clearExecutionOutputs(player); boolean asyncRecipe = SpecialRecipePluginRegistry.isAsync(recipeId, raw, level); boolean announced = job.announcedSpecials.contains(recipeId); if (announced) SpecialRecipeHelper.pushSuccessMessageSuppression();
            // Forced buffering holds async outputs for the job. The error version snapshot lets
            // the code tell whether the plugin reported an error itself.
            AsyncSpecialOutputTracker.pushForcedBuffering(); long errorVersion = SpecialRecipeHelper.errorVersion(player); boolean started;
            // The finally block pops the buffering and suppression stacks even if the plugin
            // throws, keeping their push and pop calls balanced.
            try { started = SpecialRecipePluginRegistry.execute(player, recipeId, job.network, job.remote, job.outputRemote); } finally { AsyncSpecialOutputTracker.popForcedBuffering(); if (announced) SpecialRecipeHelper.popSuccessMessageSuppression(); }
            // When the plugin did not start, anything it produced goes to storage or the inventory
            // according to outputRemote. The generic unsupported error is sent only if no new
            // error was recorded and the recipe is not a registered special, then the job aborts.
            if (!started) { var produced = SpecialRecipeHelper.drainExecutionOutputs(player); if (job.outputRemote) restore(player, job.network, produced); else restoreToInventory(player, produced); if (SpecialRecipeHelper.errorVersion(player) == errorVersion && (raw == null || !SpecialRecipePluginRegistry.isSpecial(raw, level))) SpecialRecipeHelper.sendError(player, "message.craftflow.recipe.unsupported", recipeId); abortExecution(player, job); return true; }
            // After a start, any still-buffered output makes the job wait. An async recipe whose
            // output did not buffer marks the job so the completion message is skipped. Outputs
            // recorded synchronously join the virtual pool.
            job.announcedSpecials.add(recipeId); job.waitingForBufferedOutput = AsyncSpecialOutputTracker.hasBuffered(player); job.asyncSpecialStarted |= asyncRecipe && !job.waitingForBufferedOutput; for (ItemStack output : SpecialRecipeHelper.drainExecutionOutputs(player)) addVirtual(job.virtual, output);
        }
        // If this was the last repetition but output is still buffered, finishing is left to the
        // completion check once the buffer clears.
        job.advanceCursor(); if (job.complete() && !job.waitingForBufferedOutput) finishExecution(player, job); return true;
    }

    private static void failExecution(ServerPlayer player, ExecutionJob job, String key, Object... args) { SpecialRecipeHelper.sendError(player, key, args); abortExecution(player, job); }
    /**
     * Removes the job only if it is still the registered one, then returns virtual, deferred and
     * recorded outputs through the job's network and releases buffered output.
     */
    private static void abortExecution(ServerPlayer player, ExecutionJob job) { EXECUTIONS.remove(job.playerId, job); restore(player, job.network, drainVirtual(job.virtual)); restore(player, job.network, drainVirtual(job.deferredSegmentOutputs)); restore(player, job.network, SpecialRecipeHelper.drainExecutionOutputs(player)); AsyncSpecialOutputTracker.releaseBuffered(player); endBountyExecution(player, job); }

    private static void finishExecution(ServerPlayer player, ExecutionJob job) {
        // The conditional remove makes finishing idempotent: a job already finished, aborted or
        // replaced does nothing here.
        if (!EXECUTIONS.remove(job.playerId, job)) return;
        // With remote output, every virtual item goes back through the network. If there is no
        // network and the Beyond provider applies, its terminal is opened for the player.
        if (job.outputRemote) { restore(player, job.network, drainVirtual(job.virtual)); if (job.network == null && OptionalStorageCompat.isBeyondProvider(player)) BeyondTerminalOpener.open(player); }
        else deliverFinalAndReturnExcess(player, job.network, job.virtual, job.ids.get(job.ids.size() - 1), job.requestedCount, player.m_284548_());
        // The completion message is withheld when an async special was started, since its result
        // arrives outside this job.
        if (!job.asyncSpecialStarted) SpecialRecipeHelper.sendSuccess(player, "message.craftflow.crafting.completed");
        endBountyExecution(player, job);
    }

    /**
     * Reaches the bounty integration by reflection only when its config flag is on. Any failure,
     * including a missing class, counts as not a bounty execution.
     */
    private static boolean beginBountyExecution(ServerPlayer player, List<ResourceLocation> ids) {
        if (!CraftFlowConfig.isEnabled("BountySubmissionIntegration")) return false;
        try { Class<?> c = Class.forName("com.calvaria.craftflow.server.BountySubmissionIntegration"); return Boolean.TRUE.equals(c.getMethod("beginExecution", ServerPlayer.class, List.class).invoke(null, player, ids)); }
        catch (Throwable ignored) { return false; }
    }

    private static boolean isBountySubmissionId(ResourceLocation id) {
        if (!CraftFlowConfig.isEnabled("BountySubmissionIntegration")) return false;
        try { Class<?> c = Class.forName("com.calvaria.craftflow.server.BountySubmissionIntegration"); return Boolean.TRUE.equals(c.getMethod("isSubmissionId", ResourceLocation.class).invoke(null, id)); }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Success means executePending ran and the player's error version did not change. An
     * invocation failure is logged and treated as failure.
     */
    private static boolean invokeBountyPending(ServerPlayer player) {
        if (!CraftFlowConfig.isEnabled("BountySubmissionIntegration")) return false;
        try { Class<?> c = Class.forName("com.calvaria.craftflow.server.BountySubmissionIntegration"); long version = SpecialRecipeHelper.errorVersion(player); c.getMethod("executePending", ServerPlayer.class).invoke(null, player); return SpecialRecipeHelper.errorVersion(player) == version; }
        catch (Throwable throwable) { CraftFlow.LOGGER.warn("[CraftFlow] bounty submission invocation failed", throwable); return false; }
    }

    private static void endBountyExecution(ServerPlayer player, ExecutionJob job) {
        // Jobs that never began a bounty execution skip the reflective end call.
        if (!job.bountyExecution) return;
        try { Class.forName("com.calvaria.craftflow.server.BountySubmissionIntegration").getMethod("endExecution", ServerPlayer.class).invoke(null, player); } catch (Throwable ignored) {}
    }

    /** Gives up to the requested count of the final output to the player; everything else goes back to storage. */
    private static void deliverFinalAndReturnExcess(ServerPlayer player, Object network, List<ItemStack> virtual, ResourceLocation finalRecipeId, int requestedCount, Level level) {
        // At least one item is delivered even for a request of 0. With a request of 3 and one
        // matching virtual stack of 5, the player gets 3, the stack keeps 2, and those 2 go back
        // to storage with everything else.
        ItemStack expected = resolveOutput(finalRecipeId, level); int remaining = Math.max(1, requestedCount);
        // An unresolved final output delivers nothing directly, and all virtual items are
        // restored.
        if (!expected.m_41619_()) for (int i = 0; i < virtual.size() && remaining > 0; ) {
            ItemStack candidate = virtual.get(i); if (!matchesFinalOutput(candidate, expected)) { i++; continue; }
            int moved = Math.min(candidate.m_41613_(), remaining); ItemStack take = candidate.m_255036_(moved); SpecialRecipeHelper.returnToPlayer(player, take);
            // The index advances only when the stack survives, because removing it shifts the next
            // stack into the same index.
            candidate.m_41774_(moved); remaining -= moved; if (candidate.m_41619_()) virtual.remove(i); else i++;
        }
        restore(player, network, drainVirtual(virtual));
    }

    private static ItemStack resolveOutput(ResourceLocation recipeId, Level level) {
        // A crafting recipe's result comes from m_8043_ with the level's registry access;
        // otherwise the special entry's output is used; failing both, the placeholder stack is
        // returned.
        if (level.m_7465_().m_44043_(recipeId).orElse(null) instanceof CraftingRecipe recipe) return recipe.m_8043_(level.m_9598_());
        CraftingPlanManager.SpecialRecipeEntry special = findFinalSpecial(recipeId, level);
        return special == null ? ItemStack.f_41583_ : special.output();
    }

    private static List<ItemStack> drainVirtual(List<ItemStack> virtual) {
        List<ItemStack> out = new ArrayList<>(virtual.size());
        // Each stack that passes the m_41619_ check is copied, and the list is then cleared.
        // Callers own the returned stacks and the job's list is left empty.
        for (ItemStack stack : virtual) if (!stack.m_41619_()) out.add(stack.m_41777_());
        virtual.clear(); return out;
    }

    /**
     * Moves only the required amounts out of the virtual pool. For a requirement of 4 with
     * matching stacks of 3 and 5, the 3 is taken whole and removed, then 1 is split from the 5,
     * leaving 4 in the pool.
     */
    private static void materializeRequirements(ServerPlayer player, Object network, boolean remote, List<ItemStack> virtual, List<IngredientRequirement> requirements) {
        List<ItemStack> materialized = new ArrayList<>();
        for (IngredientRequirement requirement : requirements) {
            int remaining = requirement.count();
            // A zero or negative count takes nothing.
            if (remaining <= 0) continue;
            for (int i = 0; i < virtual.size() && remaining > 0; ) {
                ItemStack stack = virtual.get(i);
                if (!requirement.ingredient().test(stack)) { i++; continue; }
                int moved = Math.min(stack.m_41613_(), remaining);
                materialized.add(stack.m_255036_(moved));
                stack.m_41774_(moved);
                remaining -= moved;
                if (stack.m_41619_()) virtual.remove(i); else i++;
            }
        }
        if (remote) {
            restore(player, network, materialized);
        } else {
            restoreToInventory(player, materialized);
        }
    }

    private static ItemStack extractExecutionIngredient(
        Ingredient ingredient, List<ItemStack> virtual, Inventory inventory, Map<Item, Integer> noVirtualItems,
        List<IItemHandler> backpacks, Object network, boolean exactNbt, boolean includeOptionalStorages) {
        // Runs two passes over the virtual pool: stacks whose m_41782_ is false are taken before
        // stacks whose m_41782_ is true, and each hit takes exactly one item.
        for (int emptyTagPass = 0; emptyTagPass < 2; emptyTagPass++) {
            boolean wantTag = emptyTagPass == 1;
            // Returns right after removing a used-up stack, so the index shift caused by the
            // removal never affects the loop.
            for (int i = 0; i < virtual.size(); i++) { ItemStack stack = virtual.get(i); if (stack.m_41782_() != wantTag || !matchesIngredient(ingredient, stack, exactNbt)) continue; ItemStack taken = stack.m_255036_(1); stack.m_41774_(1); if (stack.m_41619_()) virtual.remove(i); return taken; }
        }
        // Only when no virtual stack matches does extraction fall back to real storage.
        return SpecialRecipeHelper.extractIngredient(ingredient, inventory, noVirtualItems, backpacks, network, exactNbt, includeOptionalStorages);
    }

    private static boolean matchesIngredient(Ingredient ingredient, ItemStack stack, boolean exactNbt) {
        if (!ingredient.test(stack)) return false;
        // Without exactNbt, the ingredient's own test is enough.
        if (!exactNbt) return true;

        // A recipe may contain several NBT/component variants of the same item.
        // Exact recipe requirements must not collapse to the first representative.
        for (ItemStack representative : ingredient.m_43908_()) {
            if (!representative.m_41619_() && representative.m_41782_() && ItemStack.m_150942_(representative, stack)) {
                return true;
            }
        }
        return false;
    }

    private static void addVirtual(List<ItemStack> virtual, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        // Merges into the first stack that passes ItemStack.m_150942_. The sum is computed in long
        // and clamped, so MAX_VALUE - 10 plus 20 stays at Integer.MAX_VALUE instead of
        // overflowing.
        for (ItemStack existing : virtual) if (ItemStack.m_150942_(existing, stack)) { existing.m_41764_((int)Math.min((long)Integer.MAX_VALUE, (long)existing.m_41613_()+stack.m_41613_())); return; }
        // A copy is stored, so later count changes in the pool never alter the caller's stack.
        virtual.add(stack.m_41777_());
    }

    private static boolean matchesFinalOutput(ItemStack candidate, ItemStack expected) {
        // When the expected output's m_41782_ is true, the candidate must pass ItemStack.m_150942_
        // against it; otherwise only the item has to match.
        return expected.m_41782_() ? ItemStack.m_150942_(candidate, expected) : candidate.m_150930_(expected.m_41720_());
    }

    /**
     * Each stack goes to returnToBestStorage with the given network, which may be null.
     * restoreToInventory below ignores the network and hands the player copies.
     */
    private static void restore(ServerPlayer player, Object network, List<ItemStack> stacks) { for (ItemStack stack : stacks) if (!stack.m_41619_()) SpecialRecipeHelper.returnToBestStorage(player, network, stack); }
    private static void restoreToInventory(ServerPlayer player, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            if (stack.m_41619_()) continue;
            SpecialRecipeHelper.returnToPlayer(player, stack.m_41777_());
        }
    }
    /**
     * The anonymous menu only satisfies TransientCraftingContainer's constructor: quick-move
     * returns the placeholder stack and the validity check is false. Dimensions come from
     * CraftingGridSize, and slots are filled only up to the smaller of container size and grid
     * length.
     */
    private static CraftingContainer buildContainer(CraftingRecipe recipe, List<ItemStack> grid) { int[] size = CraftingGridSize.of(recipe); var menu = new AbstractContainerMenu(null, -1) { @Override public ItemStack m_7648_(Player p, int i) { return ItemStack.f_41583_; } @Override public boolean m_6875_(Player p) { return false; } }; CraftingContainer c = new TransientCraftingContainer(menu, size[0], size[1]); for (int i=0;i<Math.min(c.m_6643_(), grid.size());i++) c.m_6836_(i, grid.get(i)); return c; }
    /**
     * The other storage (Tom's, Beyond) is already merged in by listAllAvailableStacks, so it is
     * not added a second time here.
     */
    private static List<ItemStack> available(ServerPlayer player, boolean useNetwork) { Object network = SpecialRecipeHelper.getNetwork(player, useNetwork, null); return SpecialRecipeHelper.listAllAvailableStacks(player.m_150109_(), MaterialSources.getBackpackHandlers(player), network); }

    /**
     * Builds the preview payload from a finished plan, or turns any unsuccessful result into a
     * preview error.
     */
    private static void sendPlan(ServerPlayer player, PlanQueryResult result, boolean useNetwork, List<ItemStack> allAvailable, CraftingResolver.PreparedQuery query) {
        // Any non-success status, missing plan or empty step list ends here. The status picks the
        // message key, and missing materials from the query are appended after a space.
        if (result.status() != PlanQueryResult.Status.SUCCESS || result.plan() == null || result.plan().getSteps().isEmpty()) { List<String> missing = query == null ? List.of() : query.missingMaterials(); String key = switch (result.status()) { case STEP_LIMIT -> "message.craftflow.plan.step_limit"; case OPERATION_LIMIT -> "message.craftflow.plan.operation_limit"; case TIMEOUT -> "message.craftflow.plan.timeout"; case CANCELLED -> "message.craftflow.plan.cancelled"; default -> "message.craftflow.plan.generate_failed"; }; MutableComponent message = Component.m_237115_(key); if (!missing.isEmpty()) message = message.m_7220_(Component.m_237113_(" ")).m_7220_(Component.m_237110_("message.craftflow.plan.missing", String.join(", ", missing))); SpecialRecipeHelper.sendPreviewError(player, message); return; }
        List<List<ResourceLocation>> recipeOptions = new ArrayList<>(); List<Integer> repeatCounts=new ArrayList<>(); List<Integer> spiritIndices=new ArrayList<>(); List<List<ItemStack>> spiritInputs=new ArrayList<>(); List<Integer> selectedPathIndices=new ArrayList<>();
        for (CraftingStep step : result.plan().getSteps()) {
            // A spirit step offers only its own recipe id. Other steps list alternatives computed
            // against the same available snapshot.
            List<ResourceLocation> options = step.isSpirit() ? List.of(step.getRecipeId()) : SpecialRecipeHelper.getStepAlternatives(step.getRecipeId(), allAvailable, player.m_284548_());
            // The list is cut to the first 64 options, for example 80 alternatives send only the
            // first 64.
            if (options.size() > MAX_OPTIONS) options = List.copyOf(options.subList(0, MAX_OPTIONS));
            // Every step gets a repeat count and path index 0. Only spirit steps add an index
            // and display inputs.
            int stepIndex = recipeOptions.size(); recipeOptions.add(options); repeatCounts.add(step.getRepeatCount()); selectedPathIndices.add(0);
            if (step.isSpirit()) { spiritIndices.add(stepIndex); spiritInputs.add(resolveSpecialDisplayInputs(step.getRecipeId(), step.getSpiritInputs(), allAvailable, player.m_284548_())); }
        }
        // Projected rows are computed from the same snapshot as the plan so the client table
        // matches it.
        var rows = PlanProjection.project(result.plan(), allAvailable, player.m_284548_());
        PseudoCraftNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PreviewResponsePayload(recipeOptions, repeatCounts, spiritIndices, spiritInputs, selectedPathIndices, rows, useNetwork));
    }
    /**
     * The reply echoes the recipe id so the client can match the count to its request.
     */
    private static void sendMax(ServerPlayer player, ResourceLocation id, int count) { PseudoCraftNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MaxCraftableResponsePayload(id, count)); }

    /**
     * Builds the inputs shown for a special step: the first available stack matching each
     * requirement, copied at the requirement's count, or the requirement's display stack when
     * nothing matches.
     */
    private static List<ItemStack> resolveSpecialDisplayInputs(ResourceLocation recipeId, List<ItemStack> fallback, List<ItemStack> available, Level level) {
        CraftingPlanManager.SpecialRecipeEntry entry = findSpecial(recipeId, level);
        // Without an entry, the step's own spirit inputs are shown unchanged.
        if (entry == null) return fallback;

        List<ItemStack> resolved = new ArrayList<>();
        for (IngredientRequirement requirement : entry.requirements()) {
            ItemStack display = ItemStack.f_41583_;
            for (ItemStack source : available) {
                if (!source.m_41619_() && requirement.ingredient().test(source)) {
                    // Copy the matching available stack so its NBT shows in the display.
                    display = source.m_255036_(requirement.count());
                    break;
                }
            }
            if (display.m_41619_()) {
                display = requirement.displayStack();
            }
            if (!display.m_41619_()) {
                resolved.add(display);
            }
        }
        // If every requirement resolved to nothing, the fallback is shown instead of an empty
        // list.
        return resolved.isEmpty() ? fallback : resolved;
    }

    @Nullable
    private static CraftingPlanManager.SpecialRecipeEntry findSpecial(ResourceLocation recipeId, Level level) {
        return CraftingPlanManager.findSpecialRecipe(recipeId, level);
    }

    /**
     * Tries a plugin entry for the recipe itself, then final-only entries by id and by recipe,
     * and finally the plain special recipe lookup.
     */
    @Nullable
    private static CraftingPlanManager.SpecialRecipeEntry findFinalSpecial(ResourceLocation recipeId, Level level) {
        // Each lookup runs only when the earlier ones returned null, so a plugin entry built from
        // the recipe itself wins over final-only entries.
        Recipe<?> maybeRecipe = level.m_7465_().m_44043_(recipeId).orElse(null);
        if (maybeRecipe != null) {
            CraftingPlanManager.SpecialRecipeEntry recipeEntry = SpecialRecipePluginRegistry.createEntry(maybeRecipe, level);
            if (recipeEntry != null) {
                return recipeEntry;
            }
        }

        CraftingPlanManager.SpecialRecipeEntry virtualEntry = SpecialRecipePluginRegistry.createFinalEntry(recipeId, level);
        if (virtualEntry != null) {
            return virtualEntry;
        }
        CraftingPlanManager.SpecialRecipeEntry typedVirtualEntry =
            SpecialRecipePluginRegistry.createFinalEntry(maybeRecipe, level);
        return typedVirtualEntry != null ? typedVirtualEntry : findSpecial(recipeId, level);
    }

    /**
     * Mutable state of one execution, touched only through the static methods of the enclosing
     * class.
     */
    private static final class ExecutionJob {
        private final UUID playerId;
        private final List<ResourceLocation> ids;
        /**
         * One count per id, each at least 1, so the cursor always moves forward.
         */
        private final int[] repeatCounts;
        private final boolean remote;
        private final boolean outputRemote;
        private final int requestedCount;
        /**
         * The network is looked up once at construction, and every return of items for this job
         * goes through it.
         */
        private final @Nullable Object network;
        private final Inventory inventory;
        private final List<IItemHandler> backpacks;
        /**
         * Items produced or moved during execution, consumed before real storage and returned
         * whenever the job ends.
         */
        private final List<ItemStack> virtual = new ArrayList<>();
        /**
         * Outputs of the current step, held back until all its repetitions are done.
         */
        private final List<ItemStack> deferredSegmentOutputs = new ArrayList<>();
        /**
         * Fixed to an empty map and passed unchanged to extractIngredient.
         */
        private final Map<Item,Integer> noVirtualItems = Collections.emptyMap();
        /**
         * Ids of special recipes already run in this job, used to suppress repeated success
         * messages.
         */
        private final Set<ResourceLocation> announcedSpecials = new HashSet<>();
        private final boolean bountyExecution;
        /**
         * Together with repetition this forms the cursor: the step index and how many times that
         * step has run.
         */
        private int segmentIndex;
        private int repetition;
        private boolean asyncSpecialStarted;
        /**
         * Set after a special start that left output buffered; advanceOne then waits until the
         * buffer is empty.
         */
        private boolean waitingForBufferedOutput;

        private ExecutionJob(ServerPlayer player, List<ResourceLocation> ids, List<Integer> repeatCounts, boolean remote, boolean outputRemote, int requestedCount) {
            this.playerId = player.m_20148_(); this.ids=List.copyOf(ids); this.repeatCounts=new int[ids.size()];
            // Counts are normalized as in execute's check, so a missing or zero count becomes 1.
            for (int i=0;i<ids.size();i++) this.repeatCounts[i]=i<repeatCounts.size()?Math.max(1,repeatCounts.get(i)):1;
            // The bounty execution begins here in the constructor, which is why execute must end
            // any previous job first.
            this.remote=remote; this.outputRemote=outputRemote; this.requestedCount=Math.max(1,requestedCount); this.bountyExecution=beginBountyExecution(player, ids); this.network=SpecialRecipeHelper.getNetwork(player, remote, null); this.inventory=player.m_150109_(); this.backpacks=MaterialSources.getBackpackHandlers(player);
        }
        private ResourceLocation currentId(){ return ids.get(segmentIndex); }
        /**
         * On the last repetition of a step, its deferred outputs merge into the pool and the
         * cursor moves to the next step. With counts [2, 1], A runs twice before its outputs
         * become usable by B.
         */
        private void advanceCursor(){ repetition++; if (repetition>=repeatCounts[segmentIndex]) { for (ItemStack output:deferredSegmentOutputs) addVirtual(virtual, output); deferredSegmentOutputs.clear(); repetition=0; segmentIndex++; } }
        /**
         * Complete once the step index passes the last id. currentId must not be called after
         * that.
         */
        private boolean complete(){ return segmentIndex>=ids.size(); }
    }
}
