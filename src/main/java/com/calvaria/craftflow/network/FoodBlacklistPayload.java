/*
 * One message type carries the food blacklist in both directions, and its first field says which
 * way it goes. Sent to the client, it replaces the blacklist and the rsFoods list in
 * FoodBlacklistCache. Sent to the server, only the blacklist is applied to the sending player
 * through FoodEatingIntegration, and rsFoods is ignored. Decoding rejects any list length outside
 * 0 to MAX_ENTRIES before reading its entries.
 */
package com.calvaria.craftflow.network;

import com.calvaria.craftflow.client.FoodBlacklistCache;
import com.calvaria.craftflow.config.CraftFlowConfig;
import com.calvaria.craftflow.server.FoodEatingIntegration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class FoodBlacklistPayload {
    private final boolean toClient;
    private final Set<ResourceLocation> blacklist;
    private final List<ResourceLocation> rsFoods;
    /**
     * Upper bound used by readSize for each of the two lists separately, so one message can hold
     * up to 8192 blacklist ids plus 8192 rsFoods ids.
     */
    private static final int MAX_ENTRIES = 8192;

    public FoodBlacklistPayload(Set<ResourceLocation> blacklist, boolean toClient) {
        // Messages built with this constructor send an empty rsFoods list, which the decoder reads
        // back as an empty list.
        this(blacklist, Collections.emptyList(), toClient);
    }

    public FoodBlacklistPayload(Set<ResourceLocation> blacklist, List<ResourceLocation> rsFoods, boolean toClient) {
        this.blacklist = blacklist;
        this.rsFoods = rsFoods;
        this.toClient = toClient;
    }

    public static void encode(FoodBlacklistPayload msg, FriendlyByteBuf buf) {
        // Field order is the flag, the blacklist count and ids, then the rsFoods count and ids,
        // and decode must read them in exactly this order.
        buf.writeBoolean(msg.toClient);
        buf.writeInt(msg.blacklist.size());
        for (ResourceLocation id : msg.blacklist) buf.m_130085_(id);
        buf.writeInt(msg.rsFoods.size());
        for (ResourceLocation id : msg.rsFoods) buf.m_130085_(id);
    }

    public static FoodBlacklistPayload decode(FriendlyByteBuf buf) {
        boolean toClient = buf.readBoolean();
        int size = readSize(buf);
        // Ids go into a HashSet, so duplicates collapse and order is lost. rsFoods below is a List
        // and keeps both.
        Set<ResourceLocation> blacklist = new HashSet<>();
        for (int i = 0; i < size; i++) blacklist.add(buf.m_130281_());

        int rsSize = readSize(buf);
        List<ResourceLocation> rsFoods = new ArrayList<>();
        for (int i = 0; i < rsSize; i++) rsFoods.add(buf.m_130281_());
        return new FoodBlacklistPayload(blacklist, rsFoods, toClient);
    }

    private static int readSize(FriendlyByteBuf buf) {
        int size = buf.readInt();
        // Negative or oversized counts such as -1 or 9000 throw before any allocation or reading
        // loop, so a bad count cannot drive a huge loop.
        if (size < 0 || size > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid blacklist payload size: " + size);
        }
        return size;
    }

    public static void handle(FoodBlacklistPayload msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (msg.toClient) {
                // The nested supplier runs only on the client distribution, so a dedicated server
                // never touches the client cache class even when a message with the flag set
                // arrives there.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> {
                            FoodBlacklistCache.setBlacklist(msg.blacklist);
                            FoodBlacklistCache.setRsFoods(msg.rsFoods);
                        });
            } else {
                ServerPlayer player = ctx.get().getSender();
                if (player != null && CraftFlowConfig.isEnabled("FoodEatingIntegration")) {
                    FoodEatingIntegration.setBlacklist(player, msg.blacklist);
                }
            }
        });
        // The packet is marked handled right after the work is queued, before the queued work has
        // run.
        ctx.get().setPacketHandled(true);
    }
}
