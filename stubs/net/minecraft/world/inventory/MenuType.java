// Stand-in for Minecraft's MenuType: only a type marker.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
