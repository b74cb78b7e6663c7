/*
 * Server reply with the largest craftable count for one recipe id, passed on the receiving side's
 * main thread to CraftQuantityScreen.onMaxResponse. Unlike the other payloads here, encode and
 * handle are instance methods.
 */
package com.calvaria.craftflow.network;

import com.calvaria.craftflow.client.gui.CraftQuantityScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public class MaxCraftableResponsePayload {
    private final ResourceLocation recipeId;
    private final int count;

    public MaxCraftableResponsePayload(ResourceLocation recipeId, int count) {
        this.recipeId = recipeId;
        // Negative counts are clamped to 0, so -5 becomes 0. Decode goes through this constructor,
        // so a decoded message also never holds a negative count.
        this.count = Math.max(0, count);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(recipeId);
        buf.m_130130_(count);
    }

    public static MaxCraftableResponsePayload decode(FriendlyByteBuf buf) {
        return new MaxCraftableResponsePayload(buf.m_130281_(), buf.m_130242_());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // No DistExecutor guard is used here, unlike the other client-bound payloads, so
        // CraftQuantityScreen is called directly inside the queued work.
        context.enqueueWork(() -> CraftQuantityScreen.onMaxResponse(recipeId, count));
        context.setPacketHandled(true);
    }
}
