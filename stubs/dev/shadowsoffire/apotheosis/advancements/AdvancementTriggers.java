// Stand-in for Apotheosis' AdvancementTriggers: only what CraftFlow calls.
package dev.shadowsoffire.apotheosis.advancements;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class AdvancementTriggers {
    public static final GemCutTrigger GEM_CUT = new GemCutTrigger();

    private AdvancementTriggers() {}

    public static final class GemCutTrigger {
        /** No advancement listens here (the host loads none), so a trigger grants nothing. */
        public void trigger(ServerPlayer player, ItemStack gem, ResourceLocation rarity) {}
    }
}
