/*
 * Carries a client request to preview the crafting plan for one recipe id, with an rsCraft flag
 * and a requested count, to ServerHandlerBridge.preview on the server.
 */
package com.calvaria.craftflow.network;

import com.calvaria.craftflow.CraftFlow;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

/**
 * The three-argument constructor clamps the count into 1 to 1,000,000, so 0 becomes 1 and
 * 2,000,000 becomes 1,000,000. The two-argument form asks for 1.
 */
public class PreviewRequestPayload{private static final int MAX_STRING_LEN=256;private static final int MAX_COUNT=1_000_000;private final ResourceLocation recipeId;private final boolean rsCraft;private final int requestedCount;public PreviewRequestPayload(ResourceLocation recipeId, boolean rsCraft){this(recipeId,rsCraft,1);}public PreviewRequestPayload(ResourceLocation recipeId, boolean rsCraft, int requestedCount){this.recipeId=recipeId;this.rsCraft=rsCraft;this.requestedCount=Math.max(1,Math.min(MAX_COUNT,requestedCount));}
public void encode(FriendlyByteBuf b){b.m_130085_(recipeId);b.writeBoolean(rsCraft);b.m_130130_(requestedCount);}
/**
 * Counts read off the wire pass through the same clamp in the constructor. An id whose m_135827_
 * or m_135815_ string exceeds 256 characters is rejected with IllegalArgumentException.
 */
public static PreviewRequestPayload decode(FriendlyByteBuf b){ResourceLocation id=b.m_130281_();boolean rs=b.readBoolean();int count=b.m_130242_();if(id.m_135827_().length()>MAX_STRING_LEN||id.m_135815_().length()>MAX_STRING_LEN)throw new IllegalArgumentException("ResourceLocation too long");return new PreviewRequestPayload(id,rs,count);}
/**
 * The sender check runs inside the queued work, so a missing player is logged and skipped on the
 * server thread. requestedCount is passed on but not logged.
 */
public void handle(Supplier<NetworkEvent.Context> ctx){ctx.get().enqueueWork(()->{if(ctx.get().getSender()==null){CraftFlow.LOGGER.warn("[Flow] PreviewRequest: sender null");return;}CraftFlow.LOGGER.info("[Flow] PreviewRequest received: recipe={}, rsCraft={}",recipeId,rsCraft);ServerHandlerBridge.preview(ctx.get().getSender(),recipeId,rsCraft,requestedCount);});ctx.get().setPacketHandled(true);}}
