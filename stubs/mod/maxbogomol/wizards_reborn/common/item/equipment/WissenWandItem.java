// Stand-in for Wizards Reborn's WissenWandItem: only what CraftFlow calls.
package mod.maxbogomol.wizards_reborn.common.item.equipment;

import net.minecraft.world.item.Item;

public class WissenWandItem extends Item {
    public WissenWandItem(Item.Properties properties) { super(properties); }
}
