// Stand-in for Diet's DietCapability: only what CraftFlow calls. Each player gets a tracker while "diet" is loaded.
package com.illusivesoulworks.diet.common.capability;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import com.illusivesoulworks.diet.api.DietApi;
import com.illusivesoulworks.diet.api.type.IDietGroup;
import com.illusivesoulworks.diet.api.type.IDietTracker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;

public final class DietCapability {
    private static final Map<Player, Tracker> TRACKERS = new WeakHashMap<>();

    private DietCapability() {}

    public static synchronized LazyOptional<IDietTracker> get(Player player) {
        if (!ModList.get().isLoaded("diet")) return LazyOptional.empty();
        // In this stub trackers sit in a weak map keyed by player rather than in a saved Forge
        // capability, so each new tracker starts again from the group defaults.
        IDietTracker tracker = TRACKERS.computeIfAbsent(player, Tracker::new);
        return LazyOptional.of(() -> tracker);
    }

    private static final class Tracker implements IDietTracker {
        private final Player player;
        private final Map<String, Float> values = new HashMap<>();

        Tracker(Player player) {
            this.player = player;
            for (DietApi.Group g : DietApi.GROUPS) values.put(g.getName(), g.getDefaultValue());
        }

        public void consume(ItemStack stack) {
            for (Map.Entry<IDietGroup, Float> e : DietApi.getInstance().get(player, stack).get().entrySet()) {
                IDietGroup g = e.getKey();
                float cur = values.getOrDefault(g.getName(), g.getDefaultValue());
                values.put(g.getName(), Math.max(0F, Math.min(1F, cur + e.getValue())));
            }
        }

        /** The real mod sends the values to the client; no client-side Diet exists here. */
        public void sync() {}

        public Map<String, Float> getValues() { return values; }
    }
}
