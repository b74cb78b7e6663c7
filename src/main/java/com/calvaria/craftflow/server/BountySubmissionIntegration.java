/*
 * Turns a main-hand click with a bounty item on a storage-network grid or item container into a
 * pending bounty submission when the bounty's item requirements are not yet all available.
 * onRightClick checks the requirements against a snapshot of the player's inventory and the
 * target, then stores a PendingSubmission per player and sends a requirement preview through
 * SpecialRecipeHelper. A later execution must call beginExecution, then executePending, then
 * endExecution. The PENDING map and ACTIVE_EXECUTIONS set are shared static state keyed by player
 * UUID, and clear drops both entries for a player.
 */
package com.calvaria.craftflow.server;

import com.refinedmods.refinedstorage.api.network.INetwork;
import com.refinedmods.refinedstorage.api.util.StackListEntry;
import com.refinedmods.refinedstorage.blockentity.grid.GridBlockEntity;
import com.calvaria.betterbounty.BountyLogic;
import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.config.CraftFlowConfig;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

public final class BountySubmissionIntegration {
    /**
     * Recipe id that stands for a bounty submission in the preview and in execution paths;
     * isSubmissionId and beginExecution match against it.
     */
    public static final ResourceLocation SUBMISSION_ID =
            new ResourceLocation("craftflow", "internal/bounty_submit");

    /**
     * A pending submission stays usable for 30 000 ms after the click that created it.
     */
    private static final long PENDING_TTL_MS = 30_000L;
    /**
     * Squared limit, so the player must stay within 8 blocks of the target block's centre.
     */
    private static final double MAX_TARGET_DISTANCE_SQR = 64.0;
    /**
     * One pending submission per player; a new qualifying click replaces the previous one.
     */
    private static final Map<UUID, PendingSubmission> PENDING = new ConcurrentHashMap<>();
    /**
     * Players whose execution passed beginExecution and has not yet reached endExecution or clear.
     */
    private static final Set<UUID> ACTIVE_EXECUTIONS = ConcurrentHashMap.newKeySet();

    private BountySubmissionIntegration() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (!CraftFlowConfig.isEnabled("BountySubmissionIntegration")) return;
        if (event.isCanceled() || event.getHand() != InteractionHand.MAIN_HAND) return;
        // Only a ServerPlayer for whom m_6144_() returns true is handled; any other click passes
        // through untouched.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_6144_()) return;

        ItemStack bounty = player.m_21205_();
        if (bounty.m_41619_() || !BountyLogic.isBounty(bounty)) return;

        // A storage-network grid takes precedence over a plain item handler at the same block;
        // with neither, the click is ignored.
        Target target = resolveTarget(player.m_284548_(), event.getPos());
        if (target == null) return;

        List<BountyLogic.BountyRequirement> bountyRequirements = BountyLogic.getRequirements(bounty);
        // A bounty with any CRITERIA objective not yet completed is left to the default handling.
        if (bountyRequirements.isEmpty() || hasIncompleteCriteria(bountyRequirements)) return;

        List<IngredientRequirement> requirements = new ArrayList<>();
        List<ItemStack> displays = new ArrayList<>();
        for (BountyLogic.BountyRequirement entry : bountyRequirements) {
            // Completed CRITERIA objectives need no items, so they add no requirement.
            if (entry.type == BountyLogic.ObjectiveType.CRITERIA) {
                continue;
            }
            Ingredient ingredient = toIngredient(entry);
            // A single requirement that can't be turned into a non-empty ingredient, or that has
            // no positive amount, abandons the whole interception rather than submitting a partial
            // list.
            if (ingredient == null || ingredient.m_43947_() || entry.amount <= 0) return;
            requirements.add(IngredientRequirement.of(ingredient, entry.amount));
            ItemStack display = entry.createDisplayStack(entry.amount);
            // When the bounty supplies no display stack, the first matching ingredient stack,
            // resized by m_255036_ to the amount, is shown instead.
            if (display.m_41619_()) {
                ItemStack[] candidates = ingredient.m_43908_();
                if (candidates.length > 0) display = candidates[0].m_255036_(entry.amount);
            }
            if (!display.m_41619_()) displays.add(display);
        }
        // Reached when every objective was a completed criterion, so there is nothing to gather.
        if (requirements.isEmpty()) return;

        List<ItemStack> available = collectAvailable(player, target);
        // Checks run on dryRun, a copy, so that available stays the untouched snapshot later
        // handed to the preview.
        List<ItemStack> dryRun = copyStacks(available);
        // Begins true, because requirements is non-empty here, and turns false as soon as any one
        // requirement can't be covered from the dry-run stacks.
        boolean mainHandSatisfied = !requirements.isEmpty();
        for (IngredientRequirement requirement : requirements) {
            if (!SpecialRecipeHelper.checkIngredientDryStacks(requirement.ingredient(), requirement.count(), dryRun)) {
                mainHandSatisfied = false;
            }
        }
        // Everything is already available; leave the click to the default handling.
        if (mainHandSatisfied) return;

        // Stores a copy of the bounty together with the dimension, an immutable block position,
        // the target kind and the expiry time, so that validatePending can later detect a changed
        // hand item, dimension or distance.
        PendingSubmission pending = new PendingSubmission(bounty.m_41777_(), player.m_284548_().m_46472_(),
                event.getPos().m_7949_(), target.kind(), System.currentTimeMillis() + PENDING_TTL_MS,
                List.copyOf(requirements));
        PENDING.put(player.m_20148_(), pending);

        // Cancelling with SUCCESS stops other handlers from processing this click, because the
        // preview replaces it.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        SpecialRecipeHelper.sendRequirementPreviewWithRecursion(player, SUBMISSION_ID, requirements, displays,
                available, target.network(), player.m_284548_(), target.kind() == TargetKind.NETWORK);
    }

    public static boolean isSubmissionId(ResourceLocation recipeId) {
        return SUBMISSION_ID.equals(recipeId);
    }

    /**
     * Without a valid pending submission the result falls back to a fixed item; otherwise it is a
     * single-count copy of the stored bounty.
     */
    public static ItemStack displayResult(ServerPlayer player) {
        PendingSubmission pending = validPending(player);
        return pending == null ? new ItemStack(Items.f_42516_) : pending.bounty().m_255036_(1);
    }

    /**
     * Checks each stored requirement against the given inventory and adds any requirement that
     * isn't covered to missing, keyed by its display name. The full required count is added, not
     * the shortfall. The result is false if missing already held entries on entry.
     */
    public static boolean consumeRequirementsForDryRun(ServerPlayer player, List<ItemStack> inventory,
            Map<String, Integer> missing) {
        PendingSubmission pending = validPending(player);
        if (pending == null) {
            // An expired or invalid submission is reported as a single missing entry under a fixed
            // key.
            missing.merge("悬赏提交已过期", 1, Integer::sum);
            return false;
        }
        for (IngredientRequirement requirement : pending.requirements()) {
            if (!SpecialRecipeHelper.checkIngredientDryStacks(requirement.ingredient(), requirement.count(), inventory)) {
                ItemStack display = requirement.displayStack();
                missing.merge(display.m_41619_() ? "未知悬赏材料" : display.m_41786_().getString(),
                        requirement.count(), Integer::sum);
            }
        }
        return missing.isEmpty();
    }

    public static void executePending(ServerPlayer player) {
        // Only runs between beginExecution and endExecution, so a direct call without a validated
        // path is rejected.
        if (!ACTIVE_EXECUTIONS.contains(player.m_20148_())) {
            SpecialRecipeHelper.sendError(player, "无效的悬赏提交请求");
            return;
        }
        // Removed before validation, so each pending submission can be executed at most once, even
        // when validation fails.
        PendingSubmission pending = PENDING.remove(player.m_20148_());
        if (!validatePending(player, pending)) {
            SpecialRecipeHelper.sendError(player, "悬赏提交已过期或目标已改变");
            return;
        }

        // The block entity is looked up again, because the block at the stored position may have
        // changed since the click.
        BlockEntity blockEntity = player.m_284548_().m_7702_(pending.pos());
        if (pending.kind() == TargetKind.NETWORK) {
            INetwork network = getNetwork(blockEntity);
            if (network == null) {
                SpecialRecipeHelper.sendError(player, "原悬赏提交网络已不可用");
                return;
            }
            // The hand item is submitted, not the stored copy; validatePending has just checked it
            // against that copy with m_150942_.
            BountyLogic.trySubmitBountyFromNetwork(player, player.m_21205_(), network);
        } else {
            IItemHandler itemHandler = getItemHandler(blockEntity);
            if (itemHandler == null) {
                SpecialRecipeHelper.sendError(player, "原悬赏提交容器已不可用");
                return;
            }
            BountyLogic.trySubmitBountyFromContainer(player, player.m_21205_(), itemHandler);
        }
    }

    public static void clear(UUID playerId) {
        PENDING.remove(playerId);
        ACTIVE_EXECUTIONS.remove(playerId);
    }

    /**
     * Accepts a path only if SUBMISSION_ID occurs exactly once and as the last step, and a valid
     * pending submission exists. For example, [a, SUBMISSION_ID] passes, [SUBMISSION_ID, a] fails,
     * and a path without the id returns false without touching any state.
     */
    public static boolean beginExecution(ServerPlayer player, List<ResourceLocation> path) {
        int index = path.indexOf(SUBMISSION_ID);
        if (index < 0) return false;
        if (index != path.size() - 1 || path.lastIndexOf(SUBMISSION_ID) != index
                || validPending(player) == null) return false;
        ACTIVE_EXECUTIONS.add(player.m_20148_());
        return true;
    }

    public static void endExecution(ServerPlayer player) {
        ACTIVE_EXECUTIONS.remove(player.m_20148_());
    }

    public static boolean hasActivePending(ServerPlayer player) {
        return ACTIVE_EXECUTIONS.contains(player.m_20148_()) && validPending(player) != null;
    }

    @Nullable
    public static INetwork pendingNetwork(ServerPlayer player) {
        if (!ACTIVE_EXECUTIONS.contains(player.m_20148_())) return null;
        PendingSubmission pending = validPending(player);
        if (pending == null || pending.kind() != TargetKind.NETWORK) return null;
        return getNetwork(player.m_284548_().m_7702_(pending.pos()));
    }

    @Nullable
    public static IItemHandler pendingHandler(ServerPlayer player) {
        if (!ACTIVE_EXECUTIONS.contains(player.m_20148_())) return null;
        PendingSubmission pending = validPending(player);
        if (pending == null || pending.kind() != TargetKind.CONTAINER) return null;
        return getItemHandler(player.m_284548_().m_7702_(pending.pos()));
    }

    @Nullable
    private static PendingSubmission validPending(ServerPlayer player) {
        PendingSubmission pending = PENDING.get(player.m_20148_());
        if (!validatePending(player, pending)) {
            if (pending != null) PENDING.remove(player.m_20148_(), pending);
            return null;
        }
        return pending;
    }

    private static boolean validatePending(ServerPlayer player, @Nullable PendingSubmission pending) {
        // Fails on a missing or expired entry, on a different dimension, or when the squared
        // distance to the block centre (coordinates + 0.5) exceeds 64.
        if (pending == null || pending.expiresAt() < System.currentTimeMillis()
                || !player.m_284548_().m_46472_().equals(pending.dimension())
                || player.m_20275_(pending.pos().m_123341_() + .5, pending.pos().m_123342_() + .5,
                pending.pos().m_123343_() + .5) > MAX_TARGET_DISTANCE_SQR) return false;
        ItemStack current = player.m_21205_();
        // The main-hand stack must be non-empty and match the stored bounty copy by m_150942_, so
        // swapping the held item invalidates the submission.
        return !current.m_41619_() && net.minecraft.world.item.ItemStack.m_150942_(current, pending.bounty());
    }

    private static boolean hasIncompleteCriteria(List<BountyLogic.BountyRequirement> requirements) {
        for (BountyLogic.BountyRequirement requirement : requirements) {
            if (requirement.type == BountyLogic.ObjectiveType.CRITERIA && !requirement.isCriteriaCompleted()) return true;
        }
        return false;
    }

    @Nullable
    private static Ingredient toIngredient(BountyLogic.BountyRequirement requirement) {
        // Parses the requirement content into an id; content that yields no id makes the
        // requirement unusable.
        ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(requirement.content);
        if (id == null) return null;
        if (requirement.type == BountyLogic.ObjectiveType.ITEM) {
            Item item = ForgeRegistries.ITEMS.getValue(id);
            // An id with no registered item yields null, which makes onRightClick abandon the
            // interception.
            return item == null ? null : Ingredient.m_43929_(item);
        }
        if (requirement.type == BountyLogic.ObjectiveType.ITEM_TAG) {
            return Ingredient.m_204132_(TagKey.m_203882_(Registries.f_256913_, id));
        }
        // Any objective type other than ITEM or ITEM_TAG has no ingredient.
        return null;
    }

    @Nullable
    private static Target resolveTarget(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        INetwork network = getNetwork(blockEntity);
        if (network != null) return new Target(TargetKind.NETWORK, network, null);
        IItemHandler handler = getItemHandler(blockEntity);
        return handler == null ? null : new Target(TargetKind.CONTAINER, null, handler);
    }

    @Nullable
    private static INetwork getNetwork(@Nullable BlockEntity blockEntity) {
        // Only grid block entities count as a network target.
        if (!(blockEntity instanceof GridBlockEntity grid)) return null;
        try {
            return grid.getNode().getNetwork();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    @Nullable
    private static IItemHandler getItemHandler(@Nullable BlockEntity blockEntity) {
        if (blockEntity == null) return null;
        LazyOptional<IItemHandler> capability = blockEntity.getCapability(
                ForgeCapabilities.ITEM_HANDLER, (net.minecraft.core.Direction) null);
        return capability.resolve().orElse(null);
    }

    /**
     * Builds copies of every candidate stack: all inventory slots, the contents of item handlers
     * exposed by items in the first 36 slots, the target container and, for a network target, the
     * network's item storage cache. The identity set stops one handler from being counted twice,
     * for example when the target container is also reachable as an item in the inventory.
     */
    private static List<ItemStack> collectAvailable(ServerPlayer player, Target target) {
        List<ItemStack> stacks = new ArrayList<>();
        Set<IItemHandler> handlers = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0, size = player.m_150109_().m_6643_(); i < size; ++i) {
            addStack(stacks, player.m_150109_().m_8020_(i));
        }
        // Items beyond the first 36 slots are counted themselves, but their own item handlers are
        // not opened.
        int mainSlots = Math.min(36, player.m_150109_().m_6643_());
        for (int i = 0; i < mainSlots; ++i) {
            ItemStack container = player.m_150109_().m_8020_(i);
            if (container.m_41619_()) continue;
            LazyOptional<IItemHandler> capability = container.getCapability(
                    ForgeCapabilities.ITEM_HANDLER, (net.minecraft.core.Direction) null);
            IItemHandler handler = capability.resolve().orElse(null);
            if (handler != null && handlers.add(handler)) addHandler(stacks, handler);
        }
        if (target.handler() != null && handlers.add(target.handler())) addHandler(stacks, target.handler());
        if (target.network() != null) {
            try {
                // The cache list is copied before iteration, and entries that are not item stacks
                // are skipped.
                for (Object objectEntry : new ArrayList<>(target.network().getItemStorageCache().getList().getStacks())) {
                    if (objectEntry instanceof StackListEntry<?> storageEntry
                            && storageEntry.getStack() instanceof ItemStack stack) addStack(stacks, stack);
                }
            } catch (RuntimeException exception) {
                CraftFlow.LOGGER.warn("Unable to snapshot bounty RS storage", exception);
            }
        }
        return stacks;
    }

    private static void addHandler(List<ItemStack> stacks, IItemHandler handler) {
        for (int i = 0, size = handler.getSlots(); i < size; ++i) addStack(stacks, handler.getStackInSlot(i));
    }

    private static void addStack(List<ItemStack> stacks, ItemStack stack) {
        // Copies are stored so later dry runs can't change the real stacks; empty stacks are
        // dropped.
        if (!stack.m_41619_()) stacks.add(stack.m_41777_());
    }

    private static List<ItemStack> copyStacks(List<ItemStack> stacks) {
        List<ItemStack> copies = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) copies.add(stack.m_41777_());
        return copies;
    }

    /**
     * Chooses which BountyLogic submit call executePending makes and which of pendingNetwork or
     * pendingHandler answers.
     */
    private enum TargetKind { NETWORK, CONTAINER }

    /**
     * Exactly one of network and handler is set, matching kind.
     */
    private record Target(TargetKind kind, @Nullable INetwork network, @Nullable IItemHandler handler) {}

    private record PendingSubmission(ItemStack bounty, ResourceKey<Level> dimension, BlockPos pos,
            TargetKind kind, long expiresAt, List<IngredientRequirement> requirements) {}
}
