// Stand-in for Minecraft's LevelAccessor: a type marker for level events.
package net.minecraft.world.level;

public interface LevelAccessor {
}
