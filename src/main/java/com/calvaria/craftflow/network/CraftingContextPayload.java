package com.calvaria.craftflow.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Asks the server to capture the crafting context of the sender; carries no fields. */
public class CraftingContextPayload {
    /**
     * Nothing to write, and decode reads nothing.
     */
    public void encode(FriendlyByteBuf buf) {
    }

    public static CraftingContextPayload decode(FriendlyByteBuf buf) {
        return new CraftingContextPayload();
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Runs on the server thread. A packet with no sending player is dropped without a message.
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getSender() != null) ServerHandlerBridge.capture(ctx.get().getSender());
        });
        ctx.get().setPacketHandled(true);
    }
}
