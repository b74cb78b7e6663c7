// Stand-in for TACZ's TimelessAPI: only what CraftFlow calls (plus the host's index registration).
package com.tacz.guns.api;

import com.tacz.guns.resource.index.CommonBlockIndex;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private static final Map<ResourceLocation, CommonBlockIndex> BLOCKS = new HashMap<>();

    private TimelessAPI() {}

    public static Optional<CommonBlockIndex> getCommonBlockIndex(ResourceLocation blockId) {
        return Optional.ofNullable(BLOCKS.get(blockId));
    }

    /** (host) What TACZ's gun pack loader does: index a gun smith table block with its recipe filter. */
    public static void registerBlockIndex(ResourceLocation blockId, CommonBlockIndex index) {
        BLOCKS.put(blockId, index);
    }
}
