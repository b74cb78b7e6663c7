// Stand-in for Goety's SEHelper (soul energy and research of a player): only what CraftFlow calls.
package com.Polarice3.Goety.utils;

import com.Polarice3.Goety.common.research.Research;

import net.minecraft.world.entity.player.Player;

/** Keeps a player's soul energy and finished research in the player's persistent data. */
public final class SEHelper {
    private static final String SOULS = "goety_soul_energy";
    private static final String RESEARCH = "goety_research_";

    private SEHelper() { }

    public static boolean hasResearch(Player player, Research research) {
        return player.getPersistentData().m_128471_(RESEARCH + research.getId());
    }

    public static void addResearch(Player player, Research research) {
        player.getPersistentData().m_128379_(RESEARCH + research.getId(), true);
    }

    public static int getSESouls(Player player) {
        return player.getPersistentData().m_128451_(SOULS);
    }

    public static void setSESouls(Player player, int souls) {
        player.getPersistentData().m_128405_(SOULS, Math.max(0, souls));
    }

    public static boolean decreaseSESouls(Player player, int souls) {
        if (getSESouls(player) < souls) return false;
        setSESouls(player, getSESouls(player) - souls);
        return true;
    }
}
