// Stand-in for CrockPot's FoodValues: only what CraftFlow calls (plus a host builder).
package com.sihenzhang.crockpot.base;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FoodValues {
    private final EnumMap<FoodCategory, Float> values = new EnumMap<>(FoodCategory.class);

    public static FoodValues of(FoodCategory category, float value) {
        FoodValues result = new FoodValues();
        result.values.put(category, value);
        return result;
    }

    public static FoodValues merge(List<FoodValues> list) {
        FoodValues result = new FoodValues();
        for (FoodValues values : list) values.values.forEach((k, v) -> result.values.merge(k, v, Float::sum));
        return result;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public float get(FoodCategory category) {
        return values.getOrDefault(category, 0F);
    }

    public Set<Map.Entry<FoodCategory, Float>> entrySet() {
        return values.entrySet();
    }
}
