// Stand-in for Refined Storage's WirelessGridItem: bound to a controller by NodeX/NodeY/NodeZ/Dimension tags.
package com.refinedmods.refinedstorage.item;

import net.minecraft.world.item.Item;

public class WirelessGridItem extends Item {
    public WirelessGridItem() { super(new Item.Properties().m_41487_(1)); }
}
