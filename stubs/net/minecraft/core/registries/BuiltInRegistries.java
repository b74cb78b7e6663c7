// Stand-in for Minecraft's BuiltInRegistries: the same registries Forge's ForgeRegistries hands out.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public final class BuiltInRegistries {
    public static final Registry<Item> f_257033_ = ForgeRegistries.ITEMS;
    public static final Registry<Block> f_256975_ = ForgeRegistries.BLOCKS;
    private BuiltInRegistries() {}
}
