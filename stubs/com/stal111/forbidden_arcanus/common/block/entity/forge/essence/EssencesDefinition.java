// Stand-in for Forbidden Arcanus's essence amounts: what a ritual needs, and (mutable) what a forge stores.
package com.stal111.forbidden_arcanus.common.block.entity.forge.essence;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class EssencesDefinition {
    private final Map<EssenceType, Integer> amounts = new EnumMap<>(EssenceType.class);

    public EssencesDefinition(int aureal, int souls, int blood, int experience) {
        amounts.put(EssenceType.AUREAL, aureal);
        amounts.put(EssenceType.SOULS, souls);
        amounts.put(EssenceType.BLOOD, blood);
        amounts.put(EssenceType.EXPERIENCE, experience);
    }

    public int get(EssenceType type) { return amounts.get(type); }
    public void set(EssenceType type, int amount) { amounts.put(type, amount); }
    public void forEach(BiConsumer<EssenceType, Integer> consumer) { amounts.forEach(consumer); }

    public boolean hasMoreThan(EssencesDefinition other) {
        for (EssenceType type : EssenceType.values()) if (get(type) < other.get(type)) return false;
        return true;
    }

    public void reduce(EssencesDefinition other) { for (EssenceType type : EssenceType.values()) set(type, get(type) - other.get(type)); }
    public EssencesDefinition copy() { return new EssencesDefinition(get(EssenceType.AUREAL), get(EssenceType.SOULS), get(EssenceType.BLOOD), get(EssenceType.EXPERIENCE)); }

    @Override public String toString() { return amounts.toString(); }
}
