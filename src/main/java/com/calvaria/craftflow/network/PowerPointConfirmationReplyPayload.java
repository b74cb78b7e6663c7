/*
 * Carries the client's accept-or-decline answer, keyed by a nonce, to the server, where it is
 * handed to TouhouMaidAltarIntegration.
 */
package com.calvaria.craftflow.network;

import com.calvaria.craftflow.server.TouhouMaidAltarIntegration;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkEvent;

/**
 * The queued work does nothing when there is no sending player or touhou_little_maid is not
 * loaded. Catching LinkageError keeps a failure to link the integration class inside the handler,
 * and the packet is marked handled either way.
 */
public final class PowerPointConfirmationReplyPayload{private final long nonce;private final boolean accepted;public PowerPointConfirmationReplyPayload(long nonce,boolean accepted){this.nonce=nonce;this.accepted=accepted;}public void encode(FriendlyByteBuf b){b.writeLong(nonce);b.writeBoolean(accepted);}public static PowerPointConfirmationReplyPayload decode(FriendlyByteBuf b){return new PowerPointConfirmationReplyPayload(b.readLong(),b.readBoolean());}public void handle(Supplier<NetworkEvent.Context> context){NetworkEvent.Context ctx=context.get();ctx.enqueueWork(()->{ServerPlayer sender=ctx.getSender();if(sender!=null&&ModList.get().isLoaded("touhou_little_maid")){try{TouhouMaidAltarIntegration.handleConfirmation(sender,nonce,accepted);}catch(LinkageError ignored){}}});ctx.setPacketHandled(true);}}
