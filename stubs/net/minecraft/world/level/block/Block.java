// Stand-in for Minecraft's Block: only what CraftFlow calls.
package net.minecraft.world.level.block;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public class Block implements ItemLike {
    private final BlockState defaultState;

    public Block(Property<?>... properties) { this.defaultState = new BlockState(this, properties); }

    public BlockState m_49966_() { return defaultState; }
    public BlockState defaultBlockState() { return defaultState; }

    public String m_7705_() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
    public Component m_49954_() { return Component.m_237115_(m_7705_()); }

    /** The block's item: the registered item of the same id, or air. */
    @Override public Item m_5456_() {
        // Finds the item by the block's id, where Minecraft maps each block to its own block item.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return item == null ? net.minecraft.world.item.Items.f_41852_ : item;
    }

    @Override public String toString() { return "Block{" + ForgeRegistries.BLOCKS.getKey(this) + "}"; }
}
