// Stand-in for Forbidden Arcanus's RitualStarterItem: only what CraftFlow calls (uses kept in the stack's tag).
package com.stal111.forbidden_arcanus.common.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class RitualStarterItem extends Item {
    private final int maxUses;

    public RitualStarterItem(Item.Properties properties, int maxUses) { super(properties); this.maxUses = maxUses; }

    public int getRemainingUses(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128441_("RemainingUses") ? stack.m_41783_().m_128451_("RemainingUses") : maxUses;
    }
    public void setRemainingUses(ItemStack stack, int uses) { stack.m_41784_().m_128405_("RemainingUses", uses); }
    public boolean canStartRitual(ItemStack stack) { return getRemainingUses(stack) > 0; }
}
