/*
 * Server-bound message with no fields: encoding writes nothing and decoding builds a new empty
 * instance. On the server thread it asks FoodEatingIntegration to answer the sending player's
 * blacklist request, and it does so only when a sender exists and the FoodEatingIntegration switch
 * is on.
 */
package com.calvaria.craftflow.network;

import com.calvaria.craftflow.config.CraftFlowConfig;
import com.calvaria.craftflow.server.FoodEatingIntegration;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class FoodBlacklistRequestPayload {
    public static void encode(FoodBlacklistRequestPayload msg, FriendlyByteBuf buf) {}

    public static FoodBlacklistRequestPayload decode(FriendlyByteBuf buf) {
        return new FoodBlacklistRequestPayload();
    }

    public static void handle(FoodBlacklistRequestPayload msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null && CraftFlowConfig.isEnabled("FoodEatingIntegration")) {
                FoodEatingIntegration.handleBlacklistRequest(player);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
