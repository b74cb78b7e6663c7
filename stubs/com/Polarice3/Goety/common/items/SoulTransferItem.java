// Stand-in for Goety's SoulTransferItem: only what CraftFlow calls.
package com.Polarice3.Goety.common.items;

import net.minecraft.world.item.Item;

/** Links a cursed cage to its owner's soul energy through the "owner" UUID in its tag. */
public class SoulTransferItem extends Item {
    public SoulTransferItem(Item.Properties properties) {
        super(properties);
    }
}
