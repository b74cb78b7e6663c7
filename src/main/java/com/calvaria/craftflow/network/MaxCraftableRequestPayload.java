/*
 * Carries a recipe id and an rsCraft flag from client to server, where it asks
 * ServerHandlerBridge.maxCraftable on behalf of the player who sent it. encode writes the id and
 * then the flag, and decode reads them in that same order before checking lengths, so the two
 * methods must change together. The work runs later through enqueueWork, while the packet is
 * marked handled at once.
 */
package com.calvaria.craftflow.network;

import com.calvaria.craftflow.CraftFlow;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

/** Client request for the most items of a recipe the player's materials can make. */
public class MaxCraftableRequestPayload {
    private static final int MAX_STRING_LEN = 256;

    private final ResourceLocation recipeId;
    private final boolean rsCraft;

    public MaxCraftableRequestPayload(ResourceLocation recipeId, boolean rsCraft) {
        this.recipeId = recipeId;
        this.rsCraft = rsCraft;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(recipeId);
        buf.writeBoolean(rsCraft);
    }

    public static MaxCraftableRequestPayload decode(FriendlyByteBuf buf) {
        ResourceLocation id = buf.m_130281_();
        boolean rs = buf.readBoolean();
        // An id whose namespace or path is longer than 256 characters is rejected with an
        // exception and never reaches the handler.
        if (id.m_135827_().length() > MAX_STRING_LEN || id.m_135815_().length() > MAX_STRING_LEN) {
            throw new IllegalArgumentException("ResourceLocation too long");
        }
        return new MaxCraftableRequestPayload(id, rs);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getSender() == null) {
                CraftFlow.LOGGER.warn("[Flow] MaxCraftableRequest: sender null");
                return;
            }
            ServerHandlerBridge.maxCraftable(ctx.get().getSender(), recipeId, rsCraft);
        });
        ctx.get().setPacketHandled(true);
    }
}
