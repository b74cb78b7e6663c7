// Stand-in for Forbidden Arcanus's forge EssenceManager: only what CraftFlow calls.
package com.stal111.forbidden_arcanus.common.block.entity.forge.essence;

public class EssenceManager {
    private final EssencesDefinition storage = new EssencesDefinition(0, 0, 0, 0);

    public EssencesDefinition getStorage() { return storage; }
    public EssencesDefinition getCurrentEssences() { return storage.copy(); }
}
