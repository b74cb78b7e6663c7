// Stand-in for Tom's Simple Storage's WirelessTerminalItem: bound to a terminal by BindX/BindY/BindZ/BindDim tags.
package com.tom.storagemod.item;

import net.minecraft.world.item.Item;

public class WirelessTerminalItem extends Item {
    public WirelessTerminalItem() { super(new Item.Properties().m_41487_(1)); }
}
