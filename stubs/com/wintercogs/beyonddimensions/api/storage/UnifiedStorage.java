// Stand-in for Beyond Dimensions' unified net storage: amounts by key, with extract and insert.
package com.wintercogs.beyonddimensions.api.storage;

import com.wintercogs.beyonddimensions.api.storage.key.IStackKey;
import com.wintercogs.beyonddimensions.api.storage.key.KeyAmount;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UnifiedStorage {
    private final Map<IStackKey, Long> amounts = new LinkedHashMap<>();

    public synchronized List<KeyAmount> getStorage() {
        List<KeyAmount> out = new ArrayList<>();
        amounts.forEach((k, v) -> out.add(new KeyAmount(k, v)));
        return out;
    }

    /** Returns what was taken; fromNet marks a take through the net (as opposed to a slot). */
    public synchronized KeyAmount extract(IStackKey key, long amount, boolean simulate, boolean fromNet) {
        long have = amounts.getOrDefault(key, 0L);
        long taken = Math.min(have, amount);
        if (!simulate && taken > 0) {
            if (have - taken == 0) amounts.remove(key); else amounts.put(key, have - taken);
        }
        return new KeyAmount(key, taken);
    }

    /** Returns the leftover (none: the net has no size limit). */
    public synchronized KeyAmount insert(IStackKey key, long amount, boolean simulate) {
        if (!simulate && amount > 0) amounts.merge(key, amount, Long::sum);
        return new KeyAmount(key, 0);
    }
}
