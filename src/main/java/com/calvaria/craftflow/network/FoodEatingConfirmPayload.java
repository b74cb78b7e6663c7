/*
 * Carries a client's answer to a food-eating preview as a long nonce and an accepted flag, and
 * passes both to FoodEatingIntegration.handleConfirm for the sending player on the server thread.
 * It is ignored when there is no sender or the FoodEatingIntegration config switch is off.
 */
package com.calvaria.craftflow.network;

import com.calvaria.craftflow.config.CraftFlowConfig;
import com.calvaria.craftflow.server.FoodEatingIntegration;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class FoodEatingConfirmPayload {
    private final long nonce;
    private final boolean accepted;

    public FoodEatingConfirmPayload(long nonce, boolean accepted) {
        this.nonce = nonce;
        this.accepted = accepted;
    }

    public static void encode(FoodEatingConfirmPayload msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.nonce);
        buf.writeBoolean(msg.accepted);
    }

    public static FoodEatingConfirmPayload decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so readLong runs before readBoolean,
        // matching the order encode writes them.
        return new FoodEatingConfirmPayload(buf.readLong(), buf.readBoolean());
    }

    public static void handle(FoodEatingConfirmPayload msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null && CraftFlowConfig.isEnabled("FoodEatingIntegration")) {
                FoodEatingIntegration.handleConfirm(player, msg.nonce, msg.accepted);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public long nonce() {
        return nonce;
    }

    public boolean accepted() {
        return accepted;
    }
}
