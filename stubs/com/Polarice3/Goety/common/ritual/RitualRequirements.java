// Stand-in for Goety's RitualRequirements: only what CraftFlow calls.
package com.Polarice3.Goety.common.ritual;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

/** A craft type's structure (so many of a block near the altar), summon limits, conversion targets. */
public final class RitualRequirements {
    public static final int SUMMON_LIMIT = 16;
    private record Structure(Block block, int count) { }
    private static final Map<String, Structure> STRUCTURES = new ConcurrentHashMap<>();

    private RitualRequirements() { }

    public static void requireStructure(String craftType, Block block, int count) {
        STRUCTURES.put(craftType, new Structure(block, count));
    }

    public static boolean getProperStructure(String craftType, DarkAltarBlockEntity altar, BlockPos pos, Level level) {
        Structure structure = craftType == null ? null : STRUCTURES.get(craftType);
        if (structure == null) return true;
        int r = Ritual.PEDESTAL_RANGE, found = 0;
        for (BlockPos at : BlockPos.m_121940_(pos.m_7918_(-r, -r, -r), pos.m_7918_(r, r, r))) {
            if (level.m_8055_(at).m_60713_(structure.block()) && ++found >= structure.count()) return true;
        }
        return false;
    }

    public static boolean canSummon(Level level, Player player, EntityType<?> type) {
        return count(level, player.m_20183_(), type) < SUMMON_LIMIT;
    }

    public static boolean noConvertEntity(EntityType<?> type, BlockPos pos, Level level) {
        return count(level, pos, type) == 0;
    }

    private static int count(Level level, BlockPos pos, EntityType<?> type) {
        return level.m_6443_(Entity.class, new AABB(pos).m_82400_(16), entity -> entity.m_6095_() == type).size();
    }
}
