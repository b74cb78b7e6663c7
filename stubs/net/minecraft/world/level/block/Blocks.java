// Stand-in for Minecraft's Blocks: only the blocks CraftFlow names, registered under vanilla ids.
package net.minecraft.world.level.block;

import net.minecraftforge.registries.ForgeRegistries;

public final class Blocks {
    public static final Block f_50016_ = ForgeRegistries.BLOCKS.register("minecraft:air", new Block());
    public static final Block f_50085_ = ForgeRegistries.BLOCKS.register("minecraft:spawner", new Block());
    public static final Block f_50083_ = ForgeRegistries.BLOCKS.register("minecraft:fire", new Block());
    private Blocks() {}
}
