/*
 * Gathers items a player can craft from: inventory counts, item handlers from carried items plus
 * an optional bounty handler, and an RS network reached only by reflection. Network reads go
 * through a per-thread snapshot of copied stacks tied to one network object and one server tick.
 * Extractions and insertions made for a server player adjust that snapshot locally, so repeated
 * lookups in the same tick do not re-read the network. Reflective method handles are cached per
 * runtime class. Each reflective failure ends in a default result instead of an exception.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.config.CraftFlowConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

/** Shared access to player inventory, backpacks, and per-thread RS snapshots. */
public class MaterialSources {
    /**
     * The stacks are copies that consumeCached and addCached change in place. The two maps cache
     * the chosen stack per Ingredient, keyed by identity, one map for loose matching and one for
     * exact matching.
     */
    private record RsSnapshot(Object network, int serverTick, List<ItemStack> stacks,
            Map<Ingredient, ItemStack> looseMatches, Map<Ingredient, ItemStack> exactMatches) { }

    /** Cached reflective handles for the RS network's extract/insert methods and Action constants. */
    private record RsAccess(Method extract, Method insert, Object simulate, Object perform) { }

    /**
     * Each thread keeps only its latest snapshot. A call with a different network object or tick
     * replaces it.
     */
    private static final ThreadLocal<RsSnapshot> RS_SNAPSHOT = new ThreadLocal<>();
    /**
     * These caches are keyed by runtime class and shared across threads. A lookup that throws
     * stores nothing, so it is tried again on the next call.
     */
    private static final Map<Class<?>, RsAccess> RS_ACCESS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> TRACKER_ACCESS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> TRACKER_CHANGED = new ConcurrentHashMap<>();

    /**
     * Sums counts per item across all inventory slots, ignoring NBT. For example, two slots of the
     * same item holding 64 and 10 give 74.
     */
    public static Map<Item, Integer> countInventory(Player player) {
        Map<Item, Integer> map = new HashMap<>();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (!s.m_41619_()) map.merge(s.m_41720_(), s.m_41613_(), Integer::sum);
        }
        return map;
    }

    public static List<IItemHandler> getBackpackHandlers(Player player) {
        List<IItemHandler> handlers = new ArrayList<>();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (!s.m_41619_()) {
                // Every non-empty slot whose stack exposes an item handler capability, queried
                // with a null side, adds that handler.
                s.getCapability(ForgeCapabilities.ITEM_HANDLER, null).ifPresent(handlers::add);
            }
        }
        if (player instanceof ServerPlayer sp) {
            // Optional compatibility must never be able to break backpack access itself.
            try {
                if (CraftFlowConfig.isEnabled("BountySubmissionIntegration")) {
                    IItemHandler bounty = BountySubmissionIntegration.pendingHandler(sp);
                    // The identity check keeps the bounty handler from being listed twice if a
                    // carried item already exposed the same handler object.
                    if (bounty != null && handlers.stream().noneMatch(existing -> existing == bounty)) {
                        handlers.add(bounty);
                    }
                }
            } catch (NoClassDefFoundError ignored) {
                // Optional compatibility class is absent; normal backpack access continues.
            }
        }
        return handlers;
    }

    public static void addNetworkItems(Map<Item, Integer> map, Object network) {
        // Reads a fresh snapshot on every call and never uses the per-tick cache.
        for (ItemStack s : snapshotRs(network)) {
            if (!s.m_41619_()) map.merge(s.m_41720_(), s.m_41613_(), Integer::sum);
        }
    }

    /** Adds copies of every non-empty stack in the RS network snapshot. */
    public static void addNetworkStacks(List<ItemStack> list, Object network) {
        if (network == null) return;
        for (ItemStack s : snapshotRs(network))
            if (!s.m_41619_()) list.add(s.m_41777_());
    }

    @Nullable
    public static ItemStack consumeFromNetwork(Ingredient ingredient, Object network, @Nullable Player player) {
        return consumeFromNetwork(ingredient, network, player, false);
    }

    @Nullable
    public static ItemStack consumeFromNetwork(Ingredient ingredient, Object network, @Nullable Player player,
            boolean exactRequired) {
        if (network == null) return null;
        // Only a server player gets the shared per-tick snapshot. Any other owner gets a private
        // snapshot that is thrown away after this call.
        RsSnapshot snapshot = rsSnapshotCached(network, player);
        // At most two candidates are tried. After a failed extraction the candidate's local count
        // is set to zero, so the next selection skips it and moves on to another stack.
        for (int attempt = 0; attempt < 2; attempt++) {
            ItemStack candidate = selectRsCandidate(snapshot, ingredient, exactRequired);
            if (candidate.m_41619_()) return null;

            // Only one item is requested, whatever the candidate's count.
            ItemStack extracted = rsExtract(network, candidate.m_255036_(1), false);
            if (!extracted.m_41619_()) {
                trackNetworkChange(network, player, extracted);
                // Lowering the snapshot keeps later selections in the same tick from choosing
                // stock that has already been taken.
                consumeCached(network, player, extracted);
                CraftFlow.LOGGER.debug("[consumeFromNetwork] extracted {} x1",
                        extracted.m_41786_().getString());
                return extracted;
            }
            // Remove a stale stack locally, then choose the next RS candidate.
            candidate.m_41764_(0);
        }
        return null;
    }

    @Nullable
    public static ItemStack simulateFromNetwork(Ingredient ingredient, Object network) {
        // Works from a fresh snapshot and only simulates extraction, so nothing leaves the network
        // and no tracker or cache is touched.
        List<ItemStack> stacks = snapshotRs(network);
        // Prefer NBT-less RS stacks; NBT-bearing matches are the fallback.
        for (int pass = 0; pass < 2; pass++) {
            boolean allowNbt = pass == 1;
            for (ItemStack cand : stacks) {
                if (cand.m_41619_() || cand.m_41782_() != allowNbt
                        || !ingredient.test(cand)) continue;
                ItemStack sim = rsExtract(network, cand.m_255036_(1), true);
                if (!sim.m_41619_()) return sim;
            }
        }
        return null;
    }

    /** Inserts a copy into the RS network. Returns the remainder (empty on full success). */
    public static ItemStack insertIntoNetwork(Object network, ItemStack stack,
            @Nullable Player resultOwner) {
        if (network == null || stack.m_41619_()) return stack;
        // Inserting a copy leaves the caller's stack unchanged, and the inserted amount is worked
        // out from the returned remainder instead.
        ItemStack insertStack = stack.m_41777_();
        trackNetworkChange(network, resultOwner, insertStack);
        ItemStack remainder = rsInsert(network, insertStack);
        // For example, inserting 64 with a remainder of 10 adds 54 to the snapshot. A null
        // remainder counts as full insertion.
        int remainderCount = remainder == null ? 0 : remainder.m_41613_();
        if (Math.max(0, stack.m_41613_() - remainderCount) > 0) {
            addCached(network, resultOwner, stack.m_255036_(Math.max(0,
                    stack.m_41613_() - remainderCount)));
        }
        CraftFlow.LOGGER.debug("[insertIntoNetwork] item={} requested={} remainder={}",
                stack.m_41786_().getString(), stack.m_41613_(), remainder == null ? -1 : remainder.m_41613_());
        return remainder == null ? ItemStack.f_41583_ : remainder;
    }


    /** Reports the change to the network's item storage tracker for the given player, if one is exposed. */
    private static void trackNetworkChange(Object network, @Nullable Player owner, ItemStack change) {
        if (owner == null || change.m_41619_()) return;
        try {
            // If either method is missing, the lookup throws inside computeIfAbsent. The catch
            // below swallows it, so the tracker call is skipped.
            Object tracker = TRACKER_ACCESS.computeIfAbsent(network.getClass(), type -> {
                try { return type.getMethod("getItemStorageTracker"); }
                catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
            }).invoke(network);
            TRACKER_CHANGED.computeIfAbsent(tracker.getClass(), type -> {
                try { return type.getMethod("changed", Player.class, ItemStack.class); }
                catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
            }).invoke(tracker, owner, change.m_41777_());
        } catch (Throwable ignored) {
            // Tracking is best effort; never fail the actual operation.
        }
    }

    /** Reflectively obtains the open RS grid's network, without a compile-time RS dependency. */
    @Nullable
    public static Object getRsNetwork(AbstractContainerMenu menu) {
        try {
            // Matching by class name up the superclass chain means menus that extend the grid menu
            // also yield a network.
            for (Class<?> c = menu.getClass(); c != null; c = c.getSuperclass()) {
                if (c.getName().equals("com.refinedmods.refinedstorage.container.GridContainerMenu")) {
                    Object grid = c.getMethod("getGrid").invoke(menu);
                    return grid.getClass().getMethod("getNetwork").invoke(grid);
                }
            }
        } catch (Exception e) {
            CraftFlow.LOGGER.debug("GridContainerMenu network access failed", e);
        }
        return null;
    }

    /** Reads copies of the stacks in the network's item storage cache; empty on any failure. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<ItemStack> snapshotRs(Object network) {
        if (network == null) return List.of();
        try {
            // The cache, its list, the list's stacks and each entry's stack are reached by name. A
            // failure at any step gives an empty list, which looks the same as an empty network.
            Object cache = network.getClass().getMethod("getItemStorageCache").invoke(network);
            Object list = cache.getClass().getMethod("getList").invoke(cache);
            Object all = list.getClass().getMethod("getStacks").invoke(list);
            List<ItemStack> result = new ArrayList<>();
            for (Object entry : (Iterable<?>) all) {
                Object stack = entry.getClass().getMethod("getStack").invoke(entry);
                if (stack instanceof ItemStack item && !item.m_41619_()) result.add(item.m_41777_());
            }
            return result;
        } catch (Throwable e) {
            return List.of();
        }
    }

    private static List<ItemStack> snapshotRsCached(Object network, @Nullable Player owner) {
        return rsSnapshotCached(network, owner).stacks();
    }

    private static RsSnapshot rsSnapshotCached(Object network, @Nullable Player owner) {
        if (owner instanceof ServerPlayer sp) {
            // The snapshot stays valid only within this server tick. A later tick or a different
            // network object forces a re-read.
            int tick = sp.f_8924_.m_129921_();
            RsSnapshot existing = RS_SNAPSHOT.get();
            if (existing != null && existing.network() == network && existing.serverTick() == tick) return existing;
            List<ItemStack> fresh = snapshotRs(network);
            RsSnapshot created = new RsSnapshot(network, tick, fresh,
                    new IdentityHashMap<>(), new IdentityHashMap<>());
            RS_SNAPSHOT.set(created);
            return created;
        }
        // Integer.MIN_VALUE marks a snapshot with no tick. consumeCached and addCached work only
        // on the thread-local snapshot and only for server players, so they never change this one.
        return new RsSnapshot(network, Integer.MIN_VALUE, snapshotRs(network),
                new IdentityHashMap<>(), new IdentityHashMap<>());
    }

    private static ItemStack selectRsCandidate(RsSnapshot snapshot, Ingredient ingredient, boolean exactRequired) {
        Map<Ingredient, ItemStack> matches = exactRequired
                ? snapshot.exactMatches() : snapshot.looseMatches();
        // The cached entry is the snapshot's own stack object, so local consumption is seen here.
        // Once its count reaches zero, isRsCandidate rejects it and a new search runs.
        ItemStack cached = matches.get(ingredient);
        if (isRsCandidate(cached, ingredient, exactRequired)) return cached;

        // An ordinary Ingredient should not consume component/NBT variants unless
        // there are no ordinary matches or an exact ingredient requested NBT deliberately.
        for (int pass = 0; pass < 2; pass++) {
            boolean allowNbtVariant = pass == 1;
            for (ItemStack stack : snapshot.stacks()) {
                if (stack.m_41619_() || stack.m_41782_() != allowNbtVariant) continue;
                if (!isRsCandidate(stack, ingredient, exactRequired)) continue;
                matches.put(ingredient, stack);
                return stack;
            }
        }
        // Clearing the entry keeps a stack that no longer matches from being offered on the next
        // call.
        matches.remove(ingredient);
        return ItemStack.f_41583_;
    }

    private static boolean isRsCandidate(@Nullable ItemStack stack, Ingredient ingredient, boolean exactRequired) {
        if (stack == null || stack.m_41619_() || !ingredient.test(stack)) return false;
        if (!exactRequired) return true;

        // In exact mode, a stack that passes the ingredient test also needs a tagged accepted
        // stack for which ItemStack.m_150942_ holds against it.
        for (ItemStack accepted : ingredient.m_43908_()) {
            if (!accepted.m_41619_() && accepted.m_41782_()
                    && ItemStack.m_150942_(accepted, stack)) return true;
        }
        return false;
    }

    private static void consumeCached(Object network, @Nullable Player owner, ItemStack extracted) {
        if (!(owner instanceof ServerPlayer sp) || extracted.m_41619_()) return;
        RsSnapshot snapshot = RS_SNAPSHOT.get();
        if (snapshot == null || snapshot.network() != network
                || snapshot.serverTick() != sp.f_8924_.m_129921_()) return;
        // The extracted amount is subtracted across matching cached stacks in list order. For
        // example, extracting 5 with matching cached counts of 3 and 4 leaves 0 and 2.
        int amount = extracted.m_41613_();
        for (ItemStack cached : snapshot.stacks()) {
            if (amount <= 0) break;
            if (!cached.m_41619_() && ItemStack.m_150942_(cached, extracted)) {
                int used = Math.min(cached.m_41613_(), amount);
                cached.m_41774_(used);
                amount -= used;
            }
        }
    }

    private static void addCached(Object network, @Nullable Player owner, ItemStack inserted) {
        if (!(owner instanceof ServerPlayer sp) || inserted.m_41619_()) return;
        RsSnapshot snapshot = RS_SNAPSHOT.get();
        if (snapshot == null || snapshot.network() != network
                || snapshot.serverTick() != sp.f_8924_.m_129921_()) return;
        // The whole inserted count goes onto the first matching cached stack. If none matches, a
        // copy is appended as a new entry.
        for (ItemStack cached : snapshot.stacks()) {
            if (!cached.m_41619_() && ItemStack.m_150942_(cached, inserted)) {
                cached.m_41769_(inserted.m_41613_());
                return;
            }
        }
        snapshot.stacks().add(inserted.m_41777_());
    }

    private static ItemStack rsExtract(Object network, ItemStack template, boolean simulate) {
        try {
            RsAccess access = rsAccess(network);
            Object mode = simulate ? access.simulate() : access.perform();
            // The extracted amount is fixed at 1, whatever the template's count. Any reflective
            // failure gives an empty stack, which callers treat as nothing available.
            Object result = access.extract().invoke(network, template, 1, mode);
            return result instanceof ItemStack stack ? stack : ItemStack.f_41583_;
        } catch (Throwable e) {
            return ItemStack.f_41583_;
        }
    }

    private static ItemStack rsInsert(Object network, ItemStack stack) {
        try {
            RsAccess access = rsAccess(network);
            Object result = access.insert().invoke(network, stack, stack.m_41613_(), access.perform());
            return result instanceof ItemStack remainder ? remainder : ItemStack.f_41583_;
        } catch (Throwable e) {
            // When the call fails, the whole stack is returned as remainder, so insertIntoNetwork
            // records nothing as inserted.
            return stack;
        }
    }

    private static RsAccess rsAccess(Object network) {
        return RS_ACCESS.computeIfAbsent(network.getClass(), type -> {
            try {
                // The Action enum and its SIMULATE and PERFORM constants are resolved by name once
                // per network class. If resolution fails, the IllegalStateException reaches
                // rsExtract and rsInsert, which catch it.
                Class<?> action = Class.forName("com.refinedmods.refinedstorage.api.util.Action");
                Method extract = type.getMethod("extractItem", ItemStack.class, int.class, action);
                Method insert = type.getMethod("insertItem", ItemStack.class, int.class, action);
                @SuppressWarnings({"unchecked", "rawtypes"})
                Object simulate = Enum.valueOf(action.asSubclass(Enum.class), "SIMULATE");
                @SuppressWarnings({"unchecked", "rawtypes"})
                Object perform = Enum.valueOf(action.asSubclass(Enum.class), "PERFORM");
                return new RsAccess(extract, insert, simulate, perform);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static boolean insertBackpack(List<IItemHandler> backpacks, ItemStack toInsert) {
        for (IItemHandler h : backpacks) {
            for (int i = 0; i < h.getSlots(); i++) {
                // The remainder from each slot feeds into the next, so one stack can be spread
                // across several slots and backpacks; the caller's stack keeps what did not fit.
                ItemStack remaining = h.insertItem(i, toInsert, false);
                if (remaining.m_41619_()) return true;
                if (remaining.m_41613_() < toInsert.m_41613_()) toInsert.m_41764_(remaining.m_41613_());
            }
        }
        // Reached only after every slot of every handler has been tried without fully inserting
        // the stack.
        return toInsert.m_41619_();
    }
}
