/*
 * Forge event subscribers that forward server ticks, entities joining a level and container
 * opening to the matching ServerPseudoCraftHandler methods, without adding any logic of their own.
 */
package com.calvaria.craftflow.server;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ServerPseudoCraftRegistration {
    private ServerPseudoCraftRegistration() {}

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        ServerPseudoCraftHandler.onServerTick(event);
    }

    /**
     * HIGHEST priority runs this handler before listeners of lower priority on the same bus.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void output(EntityJoinLevelEvent event) {
        ServerPseudoCraftHandler.onSpecialOutputJoin(event);
    }

    @SubscribeEvent
    public static void container(PlayerContainerEvent.Open event) {
        ServerPseudoCraftHandler.onContainerOpen(event);
    }
}
