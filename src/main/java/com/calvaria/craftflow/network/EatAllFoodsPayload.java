/*
 * Client-to-server request that carries one int mode and asks the server to run
 * FoodEatingIntegration.eatAllFoods for the sending player. The value is written and read as a
 * plain int with no range check here, and the server thread acts only when a sender exists and the
 * FoodEatingIntegration config switch is on.
 */
package com.calvaria.craftflow.network;

import com.calvaria.craftflow.config.CraftFlowConfig;
import com.calvaria.craftflow.server.FoodEatingIntegration;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class EatAllFoodsPayload {
    private final int mode;

    public EatAllFoodsPayload(int mode) {
        this.mode = mode;
    }

    /**
     * Maps true to mode 1 and false to mode 0, the same mapping FoodEatingPreviewPayload uses.
     */
    public EatAllFoodsPayload(boolean maxDiversity) {
        this.mode = maxDiversity ? 1 : 0;
    }

    public static void encode(EatAllFoodsPayload msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.mode);
    }

    public static EatAllFoodsPayload decode(FriendlyByteBuf buf) {
        return new EatAllFoodsPayload(buf.readInt());
    }

    public static void handle(EatAllFoodsPayload msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // getSender() is null for a packet that did not come from a player, and the config
            // check lets the feature be switched off on the server even if a client still sends
            // requests.
            if (player != null && CraftFlowConfig.isEnabled("FoodEatingIntegration")) {
                FoodEatingIntegration.eatAllFoods(player, msg.mode);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
