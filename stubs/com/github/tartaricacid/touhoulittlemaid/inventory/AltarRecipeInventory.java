// Stand-in for Touhou Little Maid's AltarRecipeInventory: only what CraftFlow calls. The six altar slots.
package com.github.tartaricacid.touhoulittlemaid.inventory;

import net.minecraft.world.SimpleContainer;

public class AltarRecipeInventory extends SimpleContainer {
    public AltarRecipeInventory() { super(6); }
}
