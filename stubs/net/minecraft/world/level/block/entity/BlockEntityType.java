// Stand-in for Minecraft's BlockEntityType: a type marker.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
}
