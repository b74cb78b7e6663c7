/*
 * Wraps a map with journal-based savepoints. Every put records whether the key existed and its old
 * value; mark returns the journal length, and rollbackTo undoes entries newest-first back to that
 * length. Putting null removes the key.
 */
package com.calvaria.craftflow.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TransactionalValueMap<K, V> {
    private final Map<K, V> values;
    private final List<Change<K, V>> journal = new ArrayList<>();

    /**
     * Ordered mode keeps insertion order, but a key removed and later restored by rollback moves
     * to the end.
     */
    TransactionalValueMap(boolean ordered) {
        this.values = ordered ? new LinkedHashMap<>() : new HashMap<>();
    }

    V get(K key) {
        return values.get(key);
    }

    V getOrDefault(K key, V defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    boolean containsKey(K key) {
        return values.containsKey(key);
    }

    /**
     * Live view of the backing map, not a copy like keys().
     */
    Iterable<Map.Entry<K, V>> entries() {
        return values.entrySet();
    }

    List<K> keys() {
        return new ArrayList<>(values.keySet());
    }

    /**
     * Journals every put, even an unchanged value, so the journal grows until clearHistory.
     */
    void put(K key, V value) {
        journal.add(new Change<>(
                key,
                values.containsKey(key),
                values.get(key)
        ));
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    int mark() {
        return journal.size();
    }

    /**
     * Example: mark returns 2, then two puts to the same key; rollbackTo(2) undoes both, newest
     * first, leaving that key's value from before the first put. After clearHistory only mark 0 is
     * valid.
     */
    void rollbackTo(int mark) {
        if (mark < 0 || mark > journal.size()) {
            throw new IllegalArgumentException("Invalid savepoint");
        }
        for (int index = journal.size() - 1; index >= mark; index--) {
            Change<K, V> change = journal.remove(index);
            if (change.existed()) {
                values.put(change.key(), change.oldValue());
            } else {
                values.remove(change.key());
            }
        }
    }

    void clearHistory() {
        journal.clear();
    }

    private record Change<K, V>(
            K key,
            boolean existed,
            V oldValue
    ) {
    }
}
