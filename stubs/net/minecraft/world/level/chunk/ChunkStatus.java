// Stand-in for Minecraft's ChunkStatus: only what CraftFlow calls.
package net.minecraft.world.level.chunk;

public final class ChunkStatus {
    public static final ChunkStatus f_62326_ = new ChunkStatus(); // FULL
    private ChunkStatus() {}
}
