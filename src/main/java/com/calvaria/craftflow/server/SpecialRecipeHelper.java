/*
 * Gathers, counts, reserves and pulls crafting materials for special recipe handlers from the
 * player's inventory, backpack item handlers, optional storages and a Refined Storage network, and
 * reports results back to the player. Discovery methods find the network or a nearby block entity.
 * Counting methods build per-item totals or per-stack snapshots, and the dry-check methods
 * decrement those in place, so a caller can test several ingredients against one shared budget
 * before calling the extracting methods, which really remove items. Preview methods turn
 * requirements into a planner query, run it through a deferred service, and send either the step
 * alternatives or a failure reason as a preview packet. Static per-player maps hold an error
 * counter and collected execution outputs, and a thread-local depth mutes success messages between
 * matched push and pop calls.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.CraftingResolver;
import com.calvaria.craftflow.crafting.CraftingStep;
import com.calvaria.craftflow.crafting.IngredientRequirement;
import com.calvaria.craftflow.crafting.PlanAction;
import com.calvaria.craftflow.crafting.PlanQueryResult;
import com.calvaria.craftflow.message.CraftFlowMessage;
import com.calvaria.craftflow.network.PreviewResponsePayload;
import com.calvaria.craftflow.network.PseudoCraftNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import mod.maxbogomol.wizards_reborn.common.item.equipment.WissenWandItem;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.PacketDistributor;

/**
 * Shared reservation-aware helpers for special recipe handlers.
 */
public class SpecialRecipeHelper {

    /**
     * Recipe id given to the synthetic planner action built from explicit requirements. Preview
     * packaging skips plan steps that carry this id, so only real sub-recipes reach the client as
     * alternatives.
     */
    private static final ResourceLocation INTERNAL_REQUIREMENTS_ID =
            new ResourceLocation("craftflow", "internal/requirements");
    /**
     * Cap on the alternatives sent for one non-spirit step. Longer lists are cut to their first 64
     * entries, which always keeps the step's own id, since it sits at index 0.
     */
    private static final int MAX_STEP_OPTIONS = 64;

    /**
     * Merge key for per-stack snapshots. Two stacks fold together only when they share both the
     * item and the string form of their tag; untagged stacks use null, so tagged variants stay
     * separate entries.
     */
    private record StackAggregateKey(Item item, @Nullable String componentsSnapshot) {}

    // ==================== Network/Block Discovery ====================

    private static final ConcurrentHashMap<UUID, Long> ERROR_VERSIONS = new ConcurrentHashMap<>();
    /**
     * Outputs recorded during an execution, keyed by player UUID. A list appears on the first
     * recorded output and is removed by clearExecutionOutputs or drainExecutionOutputs. The error
     * counters above are keyed the same way and are never removed here.
     */
    private static final ConcurrentHashMap<UUID, List<ItemStack>> EXECUTION_OUTPUTS = new ConcurrentHashMap<>();
    /**
     * Nesting depth of success-message muting for the current thread. sendSuccess stays silent
     * while it is above zero, so each push needs a matching pop. For example, push, push, pop
     * leaves depth 1, and messages stay muted.
     */
    private static final ThreadLocal<Integer> SUCCESS_MESSAGE_SUPPRESSION = ThreadLocal.withInitial(() -> 0);

    /**
     * Retrieve the RS network for a player, preferring an existing network if provided.
     */
    public static Object getNetwork(ServerPlayer player, boolean useNetwork, @Nullable Object existingNetwork) {
        // A network the caller already resolved wins over a fresh lookup, even when useNetwork is
        // false.
        if (existingNetwork != null) {
            return existingNetwork;
        }
        if (!useNetwork) {
            return null;
        }
        // The NoClassDefFoundError catches let this method run when the storage mod's classes are
        // absent; each lookup then yields null instead of failing.
        try {
            // First try to get a network from the player's open container menu.
            Object networkFromController = MaterialSources.getRsNetwork(player.f_36096_);
            // The reflective type check drops whatever the menu lookup returns unless it is a
            // Refined Storage network instance.
            if (networkFromController != null && isRsNetwork(networkFromController)) {
                return networkFromController;
            }
        } catch (NoClassDefFoundError ignored) {}
        try {
            // Also allow the Refined Storage Wireless Terminal's binding.
            Object wirelessNetwork = WirelessTerminalHelper.getWirelessNetwork(player);
            // Reached when the menu yields no network or its lookup fails to link. A wireless
            // result that is not a network is also turned into null.
            return wirelessNetwork != null && isRsNetwork(wirelessNetwork) ? wirelessNetwork : null;
        } catch (NoClassDefFoundError ignored) {
            return null;
        }
    }

    /**
     * Find the nearest nearby block entity matching a predicate within a range.
     */
    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends BlockEntity> T findClosestNearby(
            ServerPlayer player, Class<T> beClass, int horizontalRange, int verticalRange,
            Predicate<T> predicate) {
        // When a wireless machine binding applies, it alone decides the result. Its error is
        // reported in chat, and its value, which may be null, is returned without scanning the
        // world.
        WirelessMachineBinding.Lookup bound = WirelessMachineBinding.lookup(player, beClass, predicate);
        if (bound.applicable()) {
            if (bound.error() != null) {
                sendError(player, bound.error());
            }
            // The unchecked cast relies on the binding lookup having been given beClass.
            return (T) bound.value();
        }

        // Brute-force scan of a (2h+1) by (2v+1) by (2h+1) box around the player. With h = 8 and v
        // = 4 that is 17 * 9 * 17 = 2601 block entity lookups, so large ranges get costly quickly.
        ServerLevel level = player.m_284548_();
        BlockPos center = player.m_20183_();
        T closest = null;
        double minDistSq = Double.MAX_VALUE;

        // Loop order is dx, then dy, then dz, each from negative to positive. This order decides
        // which of several equally distant matches is kept.
        for (int dx = -horizontalRange; dx <= horizontalRange; dx++) {
            for (int dy = -verticalRange; dy <= verticalRange; dy++) {
                for (int dz = -horizontalRange; dz <= horizontalRange; dz++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    BlockEntity be = level.m_7702_(pos);
                    if (beClass.isInstance(be)) {
                        T typed = beClass.cast(be);
                        if (predicate.test(typed)) {
                            // Squared offset distance avoids a square root. The strict less-than
                            // keeps the first match visited on ties: (0,1,0) is visited before
                            // (1,0,0), and both have distance 1, so the first one wins.
                            double distSq = dx * dx + dy * dy + dz * dz;
                            if (distSq < minDistSq) {
                                minDistSq = distSq;
                                closest = typed;
                            }
                        }
                    }
                }
            }
        }

        // Null when nothing in range is of the class and passes the predicate.
        return closest;
    }

    // ==================== Item Scanning ====================

    public static Map<Item, Integer> countItems(Inventory inv) {
        // Totals counts per item over every inventory slot, ignoring tags. Two differently tagged
        // stacks of one item therefore add into a single entry.
        Map<Item, Integer> counts = new HashMap<>();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (!stack.m_41619_()) {
                counts.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
            }
        }
        return counts;
    }

    /**
     * Gives the same tag-blind per-item totals as countItems, summed over all given handlers. It
     * only reads slots and removes nothing.
     */
    public static Map<Item, Integer> countBackpackItems(List<IItemHandler> backpacks) {
        Map<Item, Integer> counts = new HashMap<>();
        for (IItemHandler handler : backpacks) {
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack stack = handler.getStackInSlot(i);
                if (!stack.m_41619_()) {
                    counts.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
                }
            }
        }
        return counts;
    }

    /**
     * Tag-blind totals from the network snapshot. rsSnapshot already returns an empty list when
     * reflection fails, so an unreadable network usually gives an empty map; the catch logs any
     * later failure and keeps what was counted.
     */
    public static Map<Item, Integer> countRsItems(Object rsNetwork) {
        Map<Item, Integer> counts = new HashMap<>();
        try {
            for (ItemStack stack : rsSnapshot(rsNetwork)) {
                if (!stack.m_41619_()) counts.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
            }
        } catch (Exception e) {
            CraftFlow.LOGGER.warn("[Helper] countRsItems failed", e);
        }
        return counts;
    }

    /**
     * Count all available items from Inventory, backpacks, and optionally RS.
     */
    public static Map<Item, Integer> countAllAvailable(Inventory playerInv, List<IItemHandler> backpacks,
                                                         @Nullable Object rsNetwork) {
        // Sums the sources in this order: inventory, backpacks, optional storages, then the
        // network through MaterialSources. For example, 3 in the inventory and 5 in a backpack
        // give 8 for that item.
        Map<Item, Integer> counts = countItems(playerInv);

        countBackpackItems(backpacks).forEach((item, count) ->
            counts.merge(item, count, Integer::sum));

        // Optional storages are scanned when a network was passed or a provider exists; with
        // neither, this step is skipped.
        if (rsNetwork != null || OptionalStorageCompat.hasProvider(playerInv.f_35978_)) {
            for (ItemStack stack : OptionalStorageCompat.snapshot(playerInv.f_35978_)) {
                if (!stack.m_41619_()) {
                    counts.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
                }
            }
        }

        if (rsNetwork != null) {
            // Here the network is counted through MaterialSources rather than rsSnapshot, unlike
            // countRsItems.
            MaterialSources.addNetworkItems(counts, rsNetwork);
        }

        return counts;
    }

    /** Keeps full stack metadata for NBT/component-sensitive sources and special handlers. */
    public static List<ItemStack> listAllAvailableStacks(Inventory playerInv, List<IItemHandler> backpacks,
                                                           @Nullable Object rsNetwork) {
        // Insertion order keeps the result in scan order: inventory, backpacks, optional storages,
        // then network. Each distinct item-and-tag pair appears once, at the place where it was
        // first seen.
        Map<StackAggregateKey, ItemStack> snapshot = new LinkedHashMap<>();
        for (int i = 0; i < playerInv.m_6643_(); i++) addMergedStack(snapshot, playerInv.m_8020_(i));
        for (IItemHandler handler : backpacks) {
            for (int i = 0; i < handler.getSlots(); i++) addMergedStack(snapshot, handler.getStackInSlot(i));
        }
        if (rsNetwork != null || OptionalStorageCompat.hasProvider(playerInv.f_35978_)) {
            for (ItemStack stack : OptionalStorageCompat.snapshot(playerInv.f_35978_)) {
                addMergedStack(snapshot, stack);
            }
        }
        // The network is read only when one was passed. A failing scan is logged, and the snapshot
        // keeps what the earlier sources contributed.
        if (rsNetwork != null) {
            try {
                for (ItemStack stack : rsSnapshot(rsNetwork)) {
                    addMergedStack(snapshot, stack);
                }
            } catch (Exception e) {
                CraftFlow.LOGGER.warn("[Helper] listAllAvailableStacks RS scan failed", e);
            }
        }
        // The returned stacks are merged copies, so callers such as the dry checks may shrink them
        // without touching real storage.
        return new ArrayList<>(snapshot.values());
    }

    /**
     * On the first sighting of a key, a copy is stored, so later merges never change the source
     * stack. Later sightings add counts in long arithmetic and clamp the sum: 2,000,000,000 plus
     * 500,000,000 is stored as 2,147,483,647.
     */
    private static void addMergedStack(Map<StackAggregateKey, ItemStack> snapshot, ItemStack stack) {
        if (stack.m_41619_()) return;
        // Untagged stacks get a null snapshot, which keeps them apart from any tagged stack of the
        // same item.
        String componentsSnapshot = stack.m_41782_() ? stack.m_41783_().toString() : null;
        StackAggregateKey key = new StackAggregateKey(stack.m_41720_(), componentsSnapshot);
        ItemStack existing = snapshot.get(key);
        if (existing == null) {
            snapshot.put(key, stack.m_41777_());
            return;
        }
        long count = (long) existing.m_41613_() + stack.m_41613_();
        existing.m_41764_(count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count);
    }

    // ==================== Ingredient Reservation ====================

    /**
     * Check whether an ingredient can be fulfilled from available materials,
     * using reservation tracking to avoid double-counting across ingredients.
     */
    public static boolean checkIngredientDry(
            Ingredient ingredient, int needed,
            Map<Item, Integer> playerInvReal,
            Inventory playerInv, List<IItemHandler> backpacks,
            @Nullable Object rsNetwork,
            Map<Item, Integer> playerReserved,
            Map<Item, Integer> backpackReserved,
            Map<Item, Integer> rsReserved) {

        // Fills needed from four sources in turn and stops as soon as the need is met. Each pass
        // walks the ingredient's listed stacks in order, so earlier-listed items are drawn first;
        // an empty listed stack ends that pass.
        int remaining = needed;

        // PASS 1: Consume from the given simulated counts
        for (ItemStack idealStack : ingredient.m_43908_()) {
            if (idealStack.m_41619_()) break;
            if (remaining <= 0) break;
            int avail = playerInvReal.getOrDefault(idealStack.m_41720_(), 0);
            if (avail > 0) {
                int take = Math.min(avail, remaining);
                // Pass 1 debits the caller's map directly, so its counts shrink across successive
                // calls. For example, 4 available and 3 needed leaves 1 for the next ingredient.
                playerInvReal.merge(idealStack.m_41720_(), -take, Integer::sum);
                remaining -= take;
            }
        }
        // Items covered by the simulated counts create no reservations.
        if (remaining <= 0) return true;

        // PASS 2: Player inventory minus what is already reserved
        Map<Item, Integer> simPlayerInv = countItems(playerInv);
        // Live inventory totals minus everything reserved so far. A value can drop to zero or
        // below, and it is then treated as nothing available.
        playerReserved.forEach((item, qty) ->
            simPlayerInv.merge(item, -qty, Integer::sum));

        for (ItemStack idealStack : ingredient.m_43908_()) {
            if (idealStack.m_41619_()) break;
            if (remaining <= 0) break;
            int avail = simPlayerInv.getOrDefault(idealStack.m_41720_(), 0);
            if (avail > 0) {
                int take = Math.min(avail, remaining);
                // Passes 2 to 4 record what they take in the reserve maps instead of debiting
                // counts, so later calls see less availability. Reservations made here stay in
                // place even when the method ends up returning false.
                playerReserved.merge(idealStack.m_41720_(), take, Integer::sum);
                remaining -= take;
            }
        }
        if (remaining <= 0) return true;

        // PASS 3: Total quantity from backpacks
        Map<Item, Integer> simBackpack = countBackpackItems(backpacks);
        // Backpack totals are recounted from the handlers on every call, then reduced by
        // backpackReserved.
        backpackReserved.forEach((item, qty) ->
            simBackpack.merge(item, -qty, Integer::sum));

        for (ItemStack idealStack : ingredient.m_43908_()) {
            if (idealStack.m_41619_()) break;
            if (remaining <= 0) break;
            int avail = simBackpack.getOrDefault(idealStack.m_41720_(), 0);
            if (avail > 0) {
                int take = Math.min(avail, remaining);
                backpackReserved.merge(idealStack.m_41720_(), take, Integer::sum);
                remaining -= take;
            }
        }
        if (remaining <= 0) return true;

        // PASS 4: Total quantity from RS network
        if (rsNetwork != null) {
            // This pass is skipped entirely without a network. A network read failure gives empty
            // counts, so this pass then adds nothing.
            Map<Item, Integer> simRs = countRsItems(rsNetwork);
            rsReserved.forEach((item, qty) ->
                simRs.merge(item, -qty, Integer::sum));

            for (ItemStack idealStack : ingredient.m_43908_()) {
                if (idealStack.m_41619_()) break;
                if (remaining <= 0) break;
                int avail = simRs.getOrDefault(idealStack.m_41720_(), 0);
                if (avail > 0) {
                    int take = Math.min(avail, remaining);
                    rsReserved.merge(idealStack.m_41720_(), take, Integer::sum);
                    remaining -= take;
                }
            }
        }

        // Worked case: needed 5, simulated count 2, inventory 10 with 9 already reserved, empty
        // backpacks, and no network. Pass 1 takes 2, pass 2 takes 1, and 2 remain, so the method
        // returns false with 1 more unit reserved.
        return remaining <= 0;
    }

    // ==================== Ingredient Extraction (Special) ====================

    public static boolean checkIngredientDrySimple(Ingredient ingredient, int needed,
                                                    Map<Item, Integer> simInv) {
        // Single-source version of pass 1 above. It debits simInv in place even when it fails:
        // needed 3 with 2 available leaves 0 and returns false.
        int remaining = needed;
        for (ItemStack idealStack : ingredient.m_43908_()) {
            if (idealStack.m_41619_()) break;
            if (remaining <= 0) break;
            int avail = simInv.getOrDefault(idealStack.m_41720_(), 0);
            if (avail > 0) {
                int take = Math.min(avail, remaining);
                simInv.merge(idealStack.m_41720_(), -take, Integer::sum);
                remaining -= take;
            }
        }
        return remaining <= 0;
    }

    /** Component-sensitive dry check against a real per-stack snapshot. */
    public static boolean checkIngredientDryStacks(Ingredient ingredient, int needed,
                                                     List<ItemStack> snapshot) {
        // Zero or negative demand succeeds at once, and so does an empty ingredient.
        if (needed <= 0 || ingredient.m_43947_()) return true;
        // Matching untagged stacks are consumed first, and tagged ones only for the shortfall, so
        // plain items are spent before tagged variants. The snapshot stacks are shrunk in place,
        // which lets one snapshot serve several checks in a row.
        int remaining = consumeMatchingStacks(ingredient, snapshot, needed, true);
        if (remaining > 0) remaining = consumeMatchingStacks(ingredient, snapshot, remaining, false);
        return remaining <= 0;
    }

    /**
     * Shrinks matching snapshot stacks in place until needed is covered. An empty requirement or a
     * need of zero or less succeeds without touching the snapshot.
     */
    public static boolean checkStackDry(ItemStack required, int needed, List<ItemStack> snapshot) {
        if (required.m_41619_() || needed <= 0) return true;
        int remaining = needed;
        for (ItemStack stack : snapshot) {
            if (remaining <= 0) break;
            // Matching follows matchesNeededStack: item and tag must both agree when the
            // requirement is tagged, and only the item must agree otherwise.
            if (stack.m_41619_() || !matchesNeededStack(stack, required)) continue;
            int eat = Math.min(stack.m_41613_(), remaining);
            stack.m_41774_(eat);
            remaining -= eat;
        }
        return remaining <= 0;
    }

    /**
     * Each requirement's own count is its demand, and all of them draw from one shared snapshot,
     * so two requirements for the same item compete. The first failure returns false, and the
     * shrinks already made stay in place.
     */
    public static boolean checkNeededStacksDry(List<ItemStack> requirements, List<ItemStack> snapshot) {
        for (ItemStack required : requirements) {
            if (required.m_41619_()) continue;
            if (!checkStackDry(required, required.m_41613_(), snapshot)) return false;
        }
        return true;
    }

    /**
     * Returns the shortfall left after shrinking matching stacks in list order; with untaggedOnly
     * set, tagged stacks are passed over. For example, remaining 5 over stacks of 3 and 4 shrinks
     * them to 0 and 2 and returns 0.
     */
    private static int consumeMatchingStacks(Ingredient ingredient, List<ItemStack> snapshot,
                                              int remaining, boolean untaggedOnly) {
        for (ItemStack stack : snapshot) {
            if (remaining <= 0) break;
            if (stack.m_41619_() || untaggedOnly && stack.m_41782_()) continue;
            if (!ingredient.test(stack)) continue;
            int eat = Math.min(stack.m_41613_(), remaining);
            stack.m_41774_(eat);
            remaining -= eat;
        }
        return remaining;
    }

    /**
     * A tagged requirement needs a candidate equal in item and tag. An untagged one accepts any
     * stack of the same item, tagged or not.
     */
    private static boolean matchesNeededStack(ItemStack candidate, ItemStack required) {
        return required.m_41782_() ? ItemStack.m_150942_(candidate, required) : candidate.m_41720_() == required.m_41720_();
    }

    /** Extract one item for an ingredient. Prefers exact NBT matches. */
    public static ItemStack extractIngredient(Ingredient ingredient, Inventory playerInv,
                                                Map<Item, Integer> simInv, List<IItemHandler> backpacks,
                                                @Nullable Object rsNetwork, boolean exactNbt) {
        // Defaults to also drawing from optional storages.
        return extractIngredient(ingredient, playerInv, simInv, backpacks, rsNetwork, exactNbt, true);
    }

    /**
     * Searches the sources in a fixed order and returns the first hit. When nothing matches, it
     * returns the shared empty stack.
     */
    public static ItemStack extractIngredient(Ingredient ingredient, Inventory playerInv,
                                                Map<Item, Integer> simInv, List<IItemHandler> backpacks,
                                                @Nullable Object rsNetwork, boolean exactNbt,
                                                boolean includeOptionalStorages) {
        // Both branches really remove items: inventory stacks are split and backpack slots are
        // extracted with simulate set to false. The exact branch only takes exact tag matches
        // from the inventory and backpacks, and the network call is told an exact tag is needed.
        if (exactNbt) {
            // PASS 1: Exact NBT matching from player inventory for ideal stacks
            for (int i = 0; i < playerInv.m_6643_(); i++) {
                // A stack qualifies only if it passes the ingredient test and also equals one of
                // the ingredient's tagged listed stacks in item and tag. Untagged listed stacks
                // never qualify in this branch.
                ItemStack invStack = playerInv.m_8020_(i);
                if (invStack.m_41619_() || !ingredient.test(invStack)) continue;
                for (ItemStack idealStack : ingredient.m_43908_()) {
                    if (idealStack.m_41619_() || !idealStack.m_41782_()) continue;
                    if (ItemStack.m_150942_(invStack, idealStack)) {
                        return invStack.m_41620_(1);
                    }
                }
            }

            // PASS 2: Exact NBT matching from backpacks
            for (IItemHandler handler : backpacks) {
                // Backpack slots are checked with the same two conditions as the inventory.
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack bpStack = handler.getStackInSlot(i);
                    if (bpStack.m_41619_() || !ingredient.test(bpStack)) continue;
                    for (ItemStack idealStack : ingredient.m_43908_()) {
                        if (idealStack.m_41619_() || !idealStack.m_41782_()) continue;
                        if (ItemStack.m_150942_(bpStack, idealStack)) {
                            return handler.extractItem(i, 1, false);
                        }
                    }
                }
            }

            // PASS 3: Extract from RS network when exact NBT required
            if (rsNetwork != null) {
                // A null result from the network means nothing was taken there, and the search
                // moves on.
                ItemStack result = MaterialSources.consumeFromNetwork(
                        ingredient, rsNetwork, playerInv.f_35978_, true);
                if (result != null) return result;
            }
            // Optional storages come last and report a miss with an empty stack rather than null.
            if (includeOptionalStorages) {
                ItemStack result = OptionalStorageCompat.extract(playerInv.f_35978_, ingredient, true);
                if (!result.m_41619_()) return result;
            }
            return ItemStack.f_41583_;
        } else {
            // Simulation: take untagged items from the simulated counts first
            for (ItemStack idealStack : ingredient.m_43908_()) {
                // First hands out a new one-item stack from the simInv counts for untagged listed
                // items, touching no real storage; a count of 2 becomes 1. Only when the counts
                // hold nothing does it go on to real extraction.
                if (idealStack.m_41782_()) continue;
                int avail = simInv.getOrDefault(idealStack.m_41720_(), 0);
                if (avail > 0) {
                    simInv.put(idealStack.m_41720_(), avail - 1);
                    return new ItemStack(idealStack.m_41720_(), 1);
                }
            }

            // Two passes over the inventory: pass 0 takes only untagged matching stacks, and pass
            // 1 also accepts tagged ones. A plain item anywhere in the inventory is therefore
            // preferred over a tagged one.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < playerInv.m_6643_(); i++) {
                    ItemStack invStack = playerInv.m_8020_(i);
                    if (invStack.m_41619_() || !ingredient.test(invStack)) continue;
                    if (pass == 0 && invStack.m_41782_()) continue;
                    return invStack.m_41620_(1);
                }
            }
            // Applies the same untagged-first preference across all backpacks, but only after the
            // whole inventory has been searched.
            for (int pass = 0; pass < 2; pass++) {
                for (IItemHandler handler : backpacks) {
                    for (int i = 0; i < handler.getSlots(); i++) {
                        ItemStack bpStack = handler.getStackInSlot(i);
                        if (bpStack.m_41619_() || !ingredient.test(bpStack)) continue;
                        if (pass == 0 && bpStack.m_41782_()) continue;
                        return handler.extractItem(i, 1, false);
                    }
                }
            }
            // This network call leaves out the exact flag that the exact branch passes.
            if (rsNetwork != null) {
                ItemStack result = MaterialSources.consumeFromNetwork(
                        ingredient, rsNetwork, playerInv.f_35978_);
                if (result != null) return result;
            }
            if (includeOptionalStorages) {
                ItemStack result = OptionalStorageCompat.extract(playerInv.f_35978_, ingredient, false);
                if (!result.m_41619_()) return result;
            }
            return ItemStack.f_41583_;
        }
    }

    // ==================== Item Near Scanning ====================

    public static ItemStack findItemInSources(Item item, Inventory playerInv,
                                               List<IItemHandler> backpacks, @Nullable Object rsNetwork) {
        // Defaults to also searching optional storages.
        return findItemInSources(item, playerInv, backpacks, rsNetwork, true);
    }

    /**
     * Takes one item of exactly this Item, whatever its tag, from the first source that holds it:
     * inventory, backpacks, network, then optional storages. The inventory and backpacks are
     * really modified.
     */
    public static ItemStack findItemInSources(Item item, Inventory playerInv,
                                               List<IItemHandler> backpacks, @Nullable Object rsNetwork,
                                               boolean includeOptionalStorages) {
        for (int i = 0; i < playerInv.m_6643_(); i++) {
            ItemStack s = playerInv.m_8020_(i);
            // The first matching slot in inventory order is used, even if it is tagged.
            if (!s.m_41619_() && s.m_41720_() == item) return s.m_41620_(1);
        }
        for (IItemHandler handler : backpacks) {
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack s = handler.getStackInSlot(i);
                if (!s.m_41619_() && s.m_41720_() == item) {
                    return handler.extractItem(i, 1, false);
                }
            }
        }
        if (rsNetwork != null) {
            // The network and optional storages are queried through an ingredient that matches
            // just this item.
            ItemStack result = MaterialSources.consumeFromNetwork(
                    Ingredient.m_43929_(item), rsNetwork, playerInv.f_35978_);
            if (result != null) return result;
        }
        if (includeOptionalStorages) {
            ItemStack result = OptionalStorageCompat.extract(
                    playerInv.f_35978_, Ingredient.m_43929_(item), false);
            if (!result.m_41619_()) return result;
        }
        return ItemStack.f_41583_;
    }

    public static ItemStack findItemInSources(Ingredient ingredient, Inventory playerInv,
                                               List<IItemHandler> backpacks, @Nullable Object rsNetwork) {
        return findItemInSources(ingredient, playerInv, backpacks, rsNetwork, true);
    }

    /**
     * Passes an empty count map to the simulated extraction path, so the count step finds nothing
     * and real untagged-first extraction follows at once.
     */
    public static ItemStack findItemInSources(Ingredient ingredient, Inventory playerInv,
                                               List<IItemHandler> backpacks, @Nullable Object rsNetwork,
                                               boolean includeOptionalStorages) {
        return extractIngredient(ingredient, playerInv, new HashMap<>(),
                backpacks, rsNetwork, false, includeOptionalStorages);
    }

    // ==================== Sending Preview ====================

    /**
     * Send a special preview response, optionally with sub-recipe alternatives.
     */
    public static void sendSpecialPreviewWithRecursion(ServerPlayer player,
                                                         ResourceLocation recipeId,
                                                         List<ItemStack> stacks,
                                                         Map<Item, Integer> counts,
                                                         @Nullable Object rsNetwork,
                                                         Level level,
                                                         boolean canCraft,
                                                         boolean sendEmpty) {
        // With sendEmpty, planning is skipped, and the packet holds only the final recipe entry
        // that sendSpecialPreviewResponse appends.
        if (sendEmpty) {
            // Empty alternatives
            sendSpecialPreviewResponse(player, recipeId, stacks, List.of(), List.of(), List.of(), List.of(), canCraft);
            return;
        }
        // Use unified planner
        List<IngredientRequirement> requirements = stacks.stream()
                .filter(s -> !s.m_41619_())
                .map(IngredientRequirement::of)
                .toList();
        // Non-empty stacks become the requirements of a synthetic special action with a fixed
        // result stack. Its step id is filtered out again when the plan is packaged.
        PlanAction action = PlanAction.special(
                INTERNAL_REQUIREMENTS_ID,
                new ItemStack(Items.f_42127_),
                requirements);
        List<IItemHandler> backpacks = MaterialSources.getBackpackHandlers(player);
        // The snapshot is built here, before submission, and the supplier captures it, so planning
        // works from these merged copies rather than rereading storage.
        List<ItemStack> inventory = listAllAvailableStacks(player.m_150109_(), backpacks, rsNetwork);
        submitRequirementPreview(player, recipeId, stacks, counts,
                () -> CraftingResolver.prepareQuery(action, inventory, level, null), canCraft);
    }

    /** Plans a preview for explicit requirements against the given stack snapshot. */
    public static void sendRequirementPreviewWithRecursion(ServerPlayer player,
                                                            ResourceLocation recipeId,
                                                            List<IngredientRequirement> requirements,
                                                            List<ItemStack> stacks,
                                                            List<ItemStack> initialInventory,
                                                            @Nullable Object rsNetwork,
                                                            Level level,
                                                            boolean canCraft) {
        // Unlike sendSpecialPreviewWithRecursion, the caller supplies both the requirements and
        // the planning snapshot. The counts used to filter alternatives are totalled from that
        // same snapshot, ignoring tags.
        PlanAction action = PlanAction.special(INTERNAL_REQUIREMENTS_ID,
                new ItemStack(Items.f_42127_), requirements);
        Map<Item, Integer> counts = new HashMap<>();
        for (ItemStack s : initialInventory) {
            if (!s.m_41619_()) counts.merge(s.m_41720_(), s.m_41613_(), Integer::sum);
        }
        submitRequirementPreview(player, recipeId, stacks, counts,
                () -> CraftingResolver.prepareQuery(action, initialInventory, level, null), canCraft);
    }

    private static void submitRequirementPreview(ServerPlayer player, ResourceLocation recipeId,
                                                  List<ItemStack> stacks, Map<Item, Integer> counts,
                                                  Supplier<CraftingResolver.PreparedQuery> preparer,
                                                  boolean canCraft) {
        // The result arrives in a callback. A status other than success, or a missing plan, is
        // sent as a preview error; missing materials are listed only when a query exists.
        PreviewPlanningService.submitDeferred(player, preparer,
                (p, result, query) -> {
                    if (result.status() != PlanQueryResult.Status.SUCCESS || result.plan() == null) {
                        sendPlannerFailure(p, result.status(),
                                query == null ? List.of() : query.missingMaterials());
                        return;
                    }
                    // These four lists stay aligned by step index, and spiritSlots holds positions
                    // within alternatives.
                    List<List<ResourceLocation>> alternatives = new ArrayList<>();
                    List<Integer> repeats = new ArrayList<>();
                    List<Integer> spiritSlots = new ArrayList<>();
                    List<List<ItemStack>> spiritStacks = new ArrayList<>();
                    for (CraftingStep step : result.plan().getSteps()) {
                        ResourceLocation stepId = step.getRecipeId();
                        // Steps without an id, and the synthetic requirements step, are left out
                        // of the packet.
                        if (stepId == null || stepId.equals(INTERNAL_REQUIREMENTS_ID)) continue;
                        // A spirit step records its position and its inputs, and offers only its
                        // own id, with no alternative lookup. For example, a normal step followed
                        // by a spirit step gives spiritSlots [1].
                        if (step.isSpirit()) {
                            spiritSlots.add(alternatives.size());
                            spiritStacks.add(step.getSpiritInputs());
                            alternatives.add(List.of(stepId));
                            repeats.add(step.getRepeatCount());
                            continue;
                        }
                        // Each other step gets its own id plus sibling recipes that the tag-blind
                        // counts can cover directly.
                        List<ResourceLocation> options =
                                getStepAlternatives(stepId, counts, p.m_284548_());
                        if (options.size() > MAX_STEP_OPTIONS) {
                            // The copy detaches the first 64 entries from the longer list.
                            options = List.copyOf(options.subList(0, MAX_STEP_OPTIONS));
                        }
                        alternatives.add(options);
                        repeats.add(step.getRepeatCount());
                    }
                    sendSpecialPreviewResponse(p, recipeId, stacks, alternatives,
                            repeats, spiritSlots, spiritStacks, canCraft);
                });
    }

    /**
     * Copies the lists and appends the requested recipe as a last spirit-style entry, with the
     * given stacks and a repeat count of 1, so the client always receives at least one entry. Two
     * planned steps give three alternatives, with spirit index 2 pointing at the recipe itself.
     */
    private static void sendSpecialPreviewResponse(ServerPlayer player, ResourceLocation recipeId,
                                                    List<ItemStack> stacks,
                                                    List<List<ResourceLocation>> alternatives,
                                                    List<Integer> repeatCounts,
                                                    List<Integer> spiritStepIndices,
                                                    List<List<ItemStack>> spiritInputs,
                                                    boolean canCraft) {
        List<List<ResourceLocation>> responseAlternatives = new ArrayList<>(alternatives);
        List<Integer> responseRepeats = new ArrayList<>(repeatCounts);
        List<Integer> responseSlots = new ArrayList<>(spiritStepIndices);
        List<List<ItemStack>> responseSpirits = new ArrayList<>(spiritInputs);
        responseSlots.add(responseAlternatives.size());
        responseSpirits.add(List.copyOf(stacks));
        responseAlternatives.add(List.of(recipeId));
        responseRepeats.add(1);
        PseudoCraftNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PreviewResponsePayload(responseAlternatives, responseRepeats,
                        responseSlots, responseSpirits, List.of(), List.of(), canCraft));
    }

    private static void sendPlannerFailure(ServerPlayer player, PlanQueryResult.Status status,
                                            List<String> missing) {
        // Step limit, operation limit, timeout and cancellation each have their own translation
        // key; every other status uses the generic failure key.
        String key = switch (status) {
            case STEP_LIMIT -> "message.craftflow.plan.step_limit";
            case OPERATION_LIMIT -> "message.craftflow.plan.operation_limit";
            case TIMEOUT -> "message.craftflow.plan.timeout";
            case CANCELLED -> "message.craftflow.plan.cancelled";
            default -> "message.craftflow.plan.generate_failed";
        };
        MutableComponent reason = Component.m_237115_(key);
        // Missing materials are appended after a space, joined by commas, only when the list is
        // present and non-empty.
        if (missing != null && !missing.isEmpty()) {
            reason = reason.m_7220_(Component.m_237113_(" "))
                    .m_7220_(Component.m_237110_("message.craftflow.plan.missing",
                            String.join(", ", missing)));
        }
        sendPreviewError(player, reason);
    }

    /**
     * Get alternative recipe IDs for a given step recipe and available materials.
     */
    public static List<ResourceLocation> getStepAlternatives(ResourceLocation stepRecipeId,
                                                               Map<Item, Integer> materials,
                                                               Level level) {
        // The step's own id is always first. A step that the recipe manager cannot find, or that
        // is not a crafting recipe, yields only that id.
        List<ResourceLocation> alternatives = new ArrayList<>();
        alternatives.add(stepRecipeId);
        level.m_7465_().m_44043_(stepRecipeId).ifPresent(recipe -> {
            if (recipe instanceof CraftingRecipe cr) {
                List<CraftingRecipe> alts = CraftingPlanManager.getAlternatives(cr, level);
                for (CraftingRecipe alt : alts) {
                    // A sibling equal to the step itself is skipped so the id is not listed twice.
                    // Other siblings are added only if they pass the count-based direct check.
                    if (!alt.m_6423_().equals(stepRecipeId)) {
                        if (hasDirectIngredients(alt, materials, level)) {
                            alternatives.add(alt.m_6423_());
                        }
                    }
                }
            }
        });
        return alternatives;
    }

    /** Complete stack snapshot variant for metadata-preserving providers. */
    public static List<ResourceLocation> getStepAlternatives(ResourceLocation stepRecipeId,
                                                               List<ItemStack> materials,
                                                               Level level) {
        // Same result as the count-based version, but siblings are checked against per-stack
        // copies, so tags matter.
        List<ResourceLocation> alternatives = new ArrayList<>();
        alternatives.add(stepRecipeId);
        level.m_7465_().m_44043_(stepRecipeId).ifPresent(recipe -> {
            if (recipe instanceof CraftingRecipe cr) {
                for (CraftingRecipe alt : CraftingPlanManager.getAlternatives(cr, level)) {
                    if (!alt.m_6423_().equals(stepRecipeId) && hasDirectIngredients(alt, materials, level)) {
                        alternatives.add(alt.m_6423_());
                    }
                }
            }
        });
        return alternatives;
    }

    /**
     * Check if a given recipe's ingredients can all be directly fulfilled.
     */
    public static boolean hasDirectIngredients(CraftingRecipe recipe, Map<Item, Integer> materials, Level level) {
        // Tracks units already claimed by earlier ingredients. Each ingredient claims one unit of
        // its first listed item that still has stock. With one stick available, two stick
        // ingredients fail: the first claims it, and the second sees 1 - 1 = 0.
        Map<Item, Integer> remaining = new HashMap<>();
        for (Ingredient ingredient : recipe.m_7527_()) {
            // Empty ingredients need nothing and are skipped.
            if (ingredient.m_43947_()) continue;
            boolean found = false;
            for (ItemStack s : ingredient.m_43908_()) {
                if (s.m_41619_()) continue;
                int avail = materials.getOrDefault(s.m_41720_(), 0);
                int used = remaining.getOrDefault(s.m_41720_(), 0);
                int net = avail - used;
                if (net > 0) {
                    remaining.merge(s.m_41720_(), 1, Integer::sum);
                    found = true;
                    break;
                }
            }
            // One ingredient that no listed item can cover fails the whole recipe.
            if (!found) return false;
        }
        return true;
    }

    /** Checks against copies of the given stacks, so the caller's list is left untouched. */
    public static boolean hasDirectIngredients(CraftingRecipe recipe, List<ItemStack> materials, Level level) {
        List<ItemStack> remaining = new ArrayList<>();
        // Only non-empty stacks are copied, so the checks below shrink the copies and never the
        // caller's stacks.
        for (ItemStack stack : materials) if (!stack.m_41619_()) remaining.add(stack.m_41777_());
        for (Ingredient ingredient : recipe.m_7527_()) {
            if (ingredient.m_43947_()) continue;
            // Each ingredient takes one unit from the shared copies, untagged stacks first, so
            // later ingredients see what earlier ones used.
            if (!checkIngredientDryStacks(ingredient, 1, remaining)) return false;
        }
        return true;
    }

    // ==================== Error Handling ====================

    public static void sendError(ServerPlayer player, String key, Object... args) {
        sendError(player, Component.m_237110_(key, args));
    }

    public static void sendError(ServerPlayer player, Component message) {
        // Every error adds one to a per-player counter before it is sent, so a caller can compare
        // errorVersion before and after an operation to learn whether that operation reported an
        // error.
        ERROR_VERSIONS.merge(player.m_20148_(), 1L, Long::sum);
        player.m_5661_(CraftFlowMessage.error(message), false);
    }

    public static long errorVersion(ServerPlayer player) {
        // Zero for a player who has never received an error through these methods.
        return ERROR_VERSIONS.getOrDefault(player.m_20148_(), 0L);
    }

    public static void clearExecutionOutputs(ServerPlayer player) {
        EXECUTION_OUTPUTS.remove(player.m_20148_());
    }

    public static void recordExecutionOutput(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) return;
        // Stores a copy, so later changes to the caller's stack do not alter the record; empty
        // stacks are ignored.
        EXECUTION_OUTPUTS.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>()).add(stack.m_41777_());
    }

    public static List<ItemStack> drainExecutionOutputs(ServerPlayer player) {
        // Removing the entry also resets recording for the next execution. When nothing was
        // recorded, an immutable empty list is returned.
        List<ItemStack> outputs = EXECUTION_OUTPUTS.remove(player.m_20148_());
        return outputs == null ? List.of() : outputs;
    }

    public static void sendSuccess(ServerPlayer player, String key, Object... args) {
        sendSuccess(player, Component.m_237110_(key, args));
    }

    public static void sendSuccess(ServerPlayer player, Component message) {
        // Muted while any suppression level is active on the current thread. Error and info
        // messages are never muted.
        if (SUCCESS_MESSAGE_SUPPRESSION.get() > 0) return;
        player.m_5661_(CraftFlowMessage.success(message), false);
    }

    public static void pushSuccessMessageSuppression() {
        // Each push must be paired with popSuccessMessageSuppression on the same thread, because
        // the depth is kept per thread.
        SUCCESS_MESSAGE_SUPPRESSION.set(SUCCESS_MESSAGE_SUPPRESSION.get() + 1);
    }

    public static void popSuccessMessageSuppression() {
        // Removing the thread-local at zero or below resets it to its initial 0, so an extra pop
        // cannot push the depth negative.
        int next = SUCCESS_MESSAGE_SUPPRESSION.get() - 1;
        if (next <= 0) SUCCESS_MESSAGE_SUPPRESSION.remove();
        else SUCCESS_MESSAGE_SUPPRESSION.set(next);
    }

    public static void sendInfo(ServerPlayer player, String key, Object... args) {
        sendInfo(player, Component.m_237110_(key, args));
    }

    public static void sendInfo(ServerPlayer player, Component message) {
        player.m_5661_(CraftFlowMessage.info(message), false);
    }

    /** Sends an error as a preview response packet. */
    public static void sendPreviewError(ServerPlayer player, String key, Object... args) {
        sendPreviewError(player, Component.m_237110_(key, args));
    }

    /**
     * Sends the message in a preview response packet instead of chat, and does not change the
     * error counter.
     */
    public static void sendPreviewError(ServerPlayer player, Component message) {
        PseudoCraftNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PreviewResponsePayload(message));
    }

    // ==================== Item Return ====================

    public static void returnToPlayer(@Nullable ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) return;
        if (player == null) return;
        // Whatever does not fit in the inventory is dropped into the world; a partial add leaves
        // the rest in the stack.
        if (!player.m_150109_().m_36054_(stack) || !stack.m_41619_()) {
            player.m_36176_(stack, false);
        }
    }

    /** Insert into the network or optional storage, handing any remainder to the player. */
    public static void returnToBestStorage(@Nullable ServerPlayer player, @Nullable Object rsNetwork,
                                            ItemStack stack) {
        // With a network, whatever the network insert leaves over goes to the player. Without one,
        // optional storage is tried for a non-null player. With neither, a copy of the whole stack
        // is passed to returnToPlayer.
        if (stack.m_41619_()) return;
        ItemStack remaining;
        if (rsNetwork != null) remaining = MaterialSources.insertIntoNetwork(rsNetwork, stack, player);
        else if (player != null) remaining = OptionalStorageCompat.insert(player, stack);
        else remaining = stack.m_41777_();
        if (!remaining.m_41619_()) returnToPlayer(player, remaining);
    }

    // ==================== Component Helpers ====================

    public static Component getIngredientName(Ingredient ingredient) {
        ItemStack[] items = ingredient.m_43908_();
        // Names the ingredient by its first listed stack, or by a literal placeholder text when
        // the list is empty.
        if (items.length == 0) return Component.m_237113_("???");
        return items[0].m_41786_();
    }

    // ==================== Misc ====================

    /**
     * Check whether a player has a Wissen Wand available anywhere.
     */
    public static boolean hasWissenWand(ServerPlayer player, @Nullable Object rsNetwork) {
        // Checks the inventory, then a second per-player container, then backpacks, then the
        // network snapshot, and returns true at the first wand.
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (isWissenWand(inv.m_8020_(i))) {
                return true;
            }
        }
        for (int i = 0; i < player.m_36327_().m_6643_(); i++) {
            if (isWissenWand(player.m_36327_().m_8020_(i))) {
                return true;
            }
        }
        for (IItemHandler handler : MaterialSources.getBackpackHandlers(player)) {
            for (int i = 0; i < handler.getSlots(); i++) {
                if (isWissenWand(handler.getStackInSlot(i))) {
                    return true;
                }
            }
        }
        if (rsNetwork != null) {
            try {
                for (ItemStack s : rsSnapshot(rsNetwork)) {
                    if (isWissenWand(s)) return true;
                }
            } catch (Exception e) {
                // A network read error counts as having no wand.
                return false;
            }
        }
        return false;
    }

    /**
     * Looks up the network interface by name at runtime, so this check needs no compile-time link
     * to Refined Storage. If the interface cannot be found, nothing counts as a network.
     */
    private static boolean isRsNetwork(Object network) {
        try { return Class.forName("com.refinedmods.refinedstorage.api.network.INetwork").isInstance(network); }
        catch (ClassNotFoundException e) { return false; }
    }

    /**
     * Walks the storage cache by reflection: the cache, its list, that list's stack entries, then
     * each entry's stack, copying every non-empty one. Any failure along the chain, including a
     * missing method, yields an empty list.
     */
    private static List<ItemStack> rsSnapshot(Object network) {
        if (network == null) return List.of();
        try {
            Object cache = network.getClass().getMethod("getItemStorageCache").invoke(network);
            Object stacks = cache.getClass().getMethod("getList").invoke(cache);
            Object entries = stacks.getClass().getMethod("getStacks").invoke(stacks);
            List<ItemStack> out = new ArrayList<>();
            for (Object entry : (Iterable<?>) entries) {
                Object candidate = entry.getClass().getMethod("getStack").invoke(entry);
                // Entries whose stack is not an ItemStack, or is empty, are skipped.
                if (candidate instanceof ItemStack stack && !stack.m_41619_()) out.add(stack.m_41777_());
            }
            return out;
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /**
     * The instanceof check needs the wand mod's class. When that class is missing, the resulting
     * link error is caught and the stack counts as not a wand.
     */
    public static boolean isWissenWand(ItemStack stack) {
        if (stack.m_41619_()) return false;
        try {
            return stack.m_41720_() instanceof WissenWandItem;
        } catch (NoClassDefFoundError ignored) {
            return false;
        }
    }
}
