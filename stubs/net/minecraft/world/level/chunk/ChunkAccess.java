// Stand-in for Minecraft's ChunkAccess: a loaded chunk (the level keeps the blocks themselves).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class ChunkAccess {
    private final ChunkPos pos;
    public ChunkAccess(ChunkPos pos) { this.pos = pos; }
}
