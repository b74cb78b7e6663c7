// Stand-in for Minecraft's LiquidBlock: a block whose state holds fluid.
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
}
