// Stand-in for Minecraft's BlockPredicate: only what CraftFlow calls.
package net.minecraft.advancements.critereon;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockPredicate {
    private final List<Block> blocks;

    /** (host) matches any of the given blocks. */
    public BlockPredicate(Block... blocks) { this.blocks = List.of(blocks); }

    /** serializeToJson: {"blocks": ["ns:path", ...]} */
    public JsonElement m_17913_() {
        JsonObject json = new JsonObject();
        JsonArray ids = new JsonArray();
        for (Block block : blocks) ids.add(String.valueOf(ForgeRegistries.BLOCKS.getKey(block)));
        json.add("blocks", ids);
        return json;
    }

    /** matches */
    public boolean m_17914_(ServerLevel level, BlockPos pos) {
        // Checks only the block; Minecraft's matches first gives false for a position whose chunk
        // isn't loaded.
        return blocks.contains(level.m_8055_(pos).m_60734_());
    }
}
