/*
 * Simulates an inventory during plan projection, counting items per item-plus-tag key and keeping
 * a running total per item. Both counts live in TransactionalValueMaps, so a caller can take a
 * savepoint and roll back a failed attempt. The constructor loads the starting inventory and then
 * clears history, so the initial load itself cannot be rolled back. add raises counts,
 * consumeMatching lowers them and countMatching reads them. Ingredient item lists are cached by
 * object identity.
 */
package com.calvaria.craftflow.crafting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

final class InventoryLedger {
    /**
     * Stacks with the same item and equal tags share one key; the tag part is null when m_41782_
     * is false.
     */
    record StackKey(Item item, @Nullable CompoundTag tag) {
        static StackKey of(ItemStack stack) {
            return new StackKey(stack.m_41720_(), stack.m_41782_() ? stack.m_41783_().m_6426_() : null);
        }
    }

    /**
     * The simple flag comes from Ingredient.isSimple; items is the ingredient's option list with
     * duplicates and stacks for which m_41619_ is true removed.
     */
    private record MatchProfile(boolean simple, List<Item> items) {}

    /**
     * Holds a mark for each of the two maps, because rollback must rewind both of them together.
     */
    record Savepoint(int stackMark, int itemMark) {
    }

    private final TransactionalValueMap<StackKey, Integer> counts = new TransactionalValueMap<>(true);
    private final TransactionalValueMap<Item, Integer> countsByItem = new TransactionalValueMap<>(false);
    /**
     * Templates, keysByItem and keyOrder only ever grow and are not rolled back; keys whose count
     * has dropped to zero stay listed and are skipped by the count checks.
     */
    private final Map<StackKey, ItemStack> templates = new HashMap<>();
    private final Map<Item, List<StackKey>> keysByItem = new HashMap<>();
    private final Map<StackKey, Integer> keyOrder = new HashMap<>();
    private final Map<Ingredient, MatchProfile> matchProfiles = new IdentityHashMap<>();

    InventoryLedger(List<ItemStack> inventory) { for (ItemStack stack : inventory) { add(stack); } counts.clearHistory(); countsByItem.clearHistory(); }
    Savepoint savepoint() { return new Savepoint(counts.mark(), countsByItem.mark()); }
    void rollback(Savepoint savepoint) { counts.rollbackTo(savepoint.stackMark()); countsByItem.rollbackTo(savepoint.itemMark()); }
    void clearHistory() { counts.clearHistory(); countsByItem.clearHistory(); }

    void add(ItemStack stack) {
        if (stack == null || stack.m_41619_() || stack.m_41613_() <= 0) {
            return;
        }

        StackKey key = StackKey.of(stack);
        // Both totals saturate at Integer.MAX_VALUE instead of overflowing.
        int count = saturatedAdd(counts.getOrDefault(key, 0), stack.m_41613_());
        int totalCount = saturatedAdd(countsByItem.getOrDefault(stack.m_41720_(), 0), stack.m_41613_());
        counts.put(key, count);
        countsByItem.put(stack.m_41720_(), totalCount);

        // On the first sighting of a key, a one-count template is stored, the key is listed under
        // its item and given the next first-seen order number.
        if (!templates.containsKey(key)) {
            templates.put(key, stack.m_255036_(1));
            keysByItem.computeIfAbsent(key.item(), item -> new ArrayList<>()).add(key);
            keyOrder.put(key, keyOrder.size());
        }
    }

    int countMatching(Ingredient ingredient) {
        MatchProfile profile = profile(ingredient);
        // For simple ingredients, the per-item totals are summed without testing each tagged
        // stack.
        if (profile.simple()) {
            int total = 0;
            for (Item item : profile.items()) {
                total = saturatedAdd(total, countsByItem.getOrDefault(item, 0));
            }
            return total;
        }

        int total = 0;
        for (StackKey key : matchingKeys(profile)) {
            int available = counts.getOrDefault(key, 0);
            // Non-simple ingredients may depend on the tag, so each key's template stack is
            // tested.
            if (available > 0 && ingredient.test(stackFor(key))) {
                total = saturatedAdd(total, available);
            }
        }
        return total;
    }

    boolean consumeMatching(Ingredient ingredient, int count) {
        return consumeMatching(ingredient, count, null);
    }

    boolean consumeMatching(Ingredient ingredient, int count, @Nullable List<ItemStack> consumed) {
        if (count <= 0) {
            return true;
        }

        int remaining = count;
        MatchProfile profile = profile(ingredient);
        List<StackKey> keys = matchingKeys(profile);

        // Untagged stacks are used up first, tagged stacks only in the second pass.
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            boolean dirtyPass = pass == 1;
            for (StackKey key : keys) {
                boolean dirty = key.tag() != null;
                if (dirty != dirtyPass) {
                    continue;
                }

                int available = counts.getOrDefault(key, 0);
                if (available <= 0 || !profile.simple() && !ingredient.test(stackFor(key))) {
                    continue;
                }

                // Example: needing 5 with an untagged key holding 3 and a tagged key holding 4,
                // pass 0 takes 3 and pass 1 takes the remaining 2 from the tagged key.
                int taken = Math.min(available, remaining);
                if (consumed != null) {
                    consumed.add(stackFor(key).m_255036_(taken));
                }
                setCount(key, available - taken);
                remaining -= taken;
                if (remaining <= 0) {
                    break;
                }
            }
        }

        // On a shortfall the counts already taken are not restored; callers that need that must
        // roll back to a savepoint.
        return remaining <= 0;
    }

    boolean containsClean(Item item) {
        return counts.getOrDefault(new StackKey(item, null), 0) > 0;
    }

    int countItem(Item item) {
        return countsByItem.getOrDefault(item, 0);
    }

    private void setCount(StackKey key, int count) {
        int oldCount = counts.getOrDefault(key, 0);
        // A count of zero or less is stored as null rather than 0.
        counts.put(key, count > 0 ? count : null);
        // Swaps the key's old count for its new one in the item total, e.g. total 10, old 4, new 1
        // gives 7.
        int totalCount = countsByItem.getOrDefault(key.item(), 0) - oldCount + Math.max(0, count);
        countsByItem.put(key.item(), totalCount > 0 ? totalCount : null);
    }

    private ItemStack stackFor(StackKey key) {
        // Templates exist for every key that add registered; the fallback builds a stack from the
        // item and a copy of the tag.
        ItemStack template = templates.get(key);
        if (template != null) {
            return template;
        }

        ItemStack stack = new ItemStack(key.item());
        if (key.tag() != null) {
            stack.m_41751_(key.tag().m_6426_());
        }
        return stack;
    }

    private MatchProfile profile(Ingredient ingredient) {
        // The lookup is by identity, so two equal but distinct Ingredient instances each get their
        // own cache entry.
        MatchProfile existing = matchProfiles.get(ingredient);
        if (existing != null) {
            return existing;
        }

        List<Item> items = new ArrayList<>();
        Set<Item> seen = new HashSet<>();
        for (ItemStack match : ingredient.m_43908_()) {
            if (!match.m_41619_() && seen.add(match.m_41720_())) {
                items.add(match.m_41720_());
            }
        }
        MatchProfile profile = new MatchProfile(ingredient.isSimple(), List.copyOf(items));
        matchProfiles.put(ingredient, profile);
        return profile;
    }

    private List<StackKey> matchingKeys(MatchProfile profile) {
        List<StackKey> keys = new ArrayList<>();
        for (Item item : profile.items()) {
            List<StackKey> itemKeys = keysByItem.get(item);
            if (itemKeys != null) {
                keys.addAll(itemKeys);
            }
        }
        // Sorting by first-seen order makes consumption follow the original inventory order across
        // items; unknown keys go last.
        keys.sort(Comparator.comparingInt(key -> keyOrder.getOrDefault(key, Integer.MAX_VALUE)));
        return keys;
    }

    private static int saturatedAdd(int a, int b) {
        long result = (long)a + b;
        // Example: Integer.MAX_VALUE + 1 is computed in long and capped back to Integer.MAX_VALUE.
        return result >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)result;
    }
}
