// Stand-in for Forbidden Arcanus's ritual requirements: forge tier and enhancers (fields read by name).
package com.stal111.forbidden_arcanus.common.block.entity.forge.ritual;

import com.stal111.forbidden_arcanus.common.block.entity.forge.enhancer.EnhancerDefinition;
import java.util.List;
import net.minecraft.core.Holder;

public class RitualRequirements {
    final int tier;
    final List<Holder<EnhancerDefinition>> enhancers;

    public RitualRequirements(int tier, List<Holder<EnhancerDefinition>> enhancers) { this.tier = tier; this.enhancers = enhancers; }
}
