// Stand-in for Goety's ResearchList: only what CraftFlow calls.
package com.Polarice3.Goety.common.research;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public final class ResearchList {
    private static final Map<String, Research> RESEARCH = new ConcurrentHashMap<>();

    private ResearchList() { }

    public static Research registerResearch(Research research) {
        RESEARCH.put(research.getId(), research);
        return research;
    }

    @Nullable
    public static Research getResearch(String id) {
        return RESEARCH.get(id);
    }
}
