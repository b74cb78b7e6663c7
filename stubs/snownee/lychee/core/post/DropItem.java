// Stand-in for Lychee's DropItem post action: only what CraftFlow calls.
package snownee.lychee.core.post;

import net.minecraft.world.item.ItemStack;

public class DropItem extends PostAction {
    public final ItemStack stack;

    public DropItem(ItemStack stack) { this.stack = stack; }
}
