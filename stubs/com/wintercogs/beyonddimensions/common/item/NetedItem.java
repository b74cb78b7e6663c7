// Stand-in for Beyond Dimensions' NetedItem: an item tied to the player's net (target of BeyondNetedItemMixin).
package com.wintercogs.beyonddimensions.common.item;

import net.minecraft.world.item.Item;

public abstract class NetedItem extends Item {
    protected NetedItem() { super(new Item.Properties().m_41487_(1)); }
}
