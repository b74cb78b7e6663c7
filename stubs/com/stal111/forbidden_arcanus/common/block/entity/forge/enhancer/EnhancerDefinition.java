// Stand-in for Forbidden Arcanus's EnhancerDefinition: the enhancer item a ritual asks for (field read by name).
package com.stal111.forbidden_arcanus.common.block.entity.forge.enhancer;

import net.minecraft.world.item.Item;

public class EnhancerDefinition {
    private final Item item;

    public EnhancerDefinition(Item item) { this.item = item; }

    public Item getItem() { return item; }
}
