/*
 * Creates the single craftflow:pseudo_craft SimpleChannel that every message type here travels on,
 * and registers the codecs and handlers of those types. Client and server accept each other only
 * when both report protocol version "6". Message ids come from a static counter in registration
 * order, so both ends must register the same types in the same sequence for the ids to line up.
 */
package com.calvaria.craftflow.network;

import com.calvaria.craftflow.CraftFlow;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * When available is false, nothing is registered and nextId stays 0, so the channel carries no
 * messages. Otherwise the nine base types take ids 0 to 8 in the order written. Types given a
 * NetworkDirection are accepted only in that direction, while PseudoCraftPayload,
 * PreviewRequestPayload, PreviewResponsePayload, RecipeSelectionPayload and FoodBlacklistPayload
 * carry none. The five food types take ids 9 to 13 only when refinedstorage is loaded. Because
 * that block comes last, the base ids stay the same whether or not it runs, but both ends need
 * refinedstorage for the food messages to match.
 */
public class PseudoCraftNetwork{private static final String PROTOCOL="6";public static final SimpleChannel CHANNEL=NetworkRegistry.newSimpleChannel(new ResourceLocation("craftflow","pseudo_craft"),()->PROTOCOL,PROTOCOL::equals,PROTOCOL::equals);private static int nextId=0;public static void register(boolean available){if(!available){CraftFlow.LOGGER.warn("[CraftFlow] recipe network disabled because optional server handler is unavailable");return;}CHANNEL.registerMessage(nextId++,PseudoCraftPayload.class,PseudoCraftPayload::encode,PseudoCraftPayload::decode,PseudoCraftPayload::handle);CHANNEL.registerMessage(nextId++,PreviewRequestPayload.class,PreviewRequestPayload::encode,PreviewRequestPayload::decode,PreviewRequestPayload::handle);CHANNEL.registerMessage(nextId++,PreviewResponsePayload.class,PreviewResponsePayload::encode,PreviewResponsePayload::decode,PreviewResponsePayload::handle);CHANNEL.registerMessage(nextId++,RecipeSelectionPayload.class,RecipeSelectionPayload::encode,RecipeSelectionPayload::decode,RecipeSelectionPayload::handle);CHANNEL.registerMessage(nextId++,MaxCraftableRequestPayload.class,MaxCraftableRequestPayload::encode,MaxCraftableRequestPayload::decode,MaxCraftableRequestPayload::handle,Optional.of(NetworkDirection.PLAY_TO_SERVER));CHANNEL.registerMessage(nextId++,MaxCraftableResponsePayload.class,MaxCraftableResponsePayload::encode,MaxCraftableResponsePayload::decode,MaxCraftableResponsePayload::handle,Optional.of(NetworkDirection.PLAY_TO_CLIENT));CHANNEL.registerMessage(nextId++,CraftingContextPayload.class,CraftingContextPayload::encode,CraftingContextPayload::decode,CraftingContextPayload::handle,Optional.of(NetworkDirection.PLAY_TO_SERVER));CHANNEL.registerMessage(nextId++,PowerPointConfirmationPayload.class,PowerPointConfirmationPayload::encode,PowerPointConfirmationPayload::decode,PowerPointConfirmationPayload::handle,Optional.of(NetworkDirection.PLAY_TO_CLIENT));CHANNEL.registerMessage(nextId++,PowerPointConfirmationReplyPayload.class,PowerPointConfirmationReplyPayload::encode,PowerPointConfirmationReplyPayload::decode,PowerPointConfirmationReplyPayload::handle,Optional.of(NetworkDirection.PLAY_TO_SERVER));if(ModList.get().isLoaded("refinedstorage")){CHANNEL.registerMessage(nextId++,EatAllFoodsPayload.class,EatAllFoodsPayload::encode,EatAllFoodsPayload::decode,EatAllFoodsPayload::handle,Optional.of(NetworkDirection.PLAY_TO_SERVER));CHANNEL.registerMessage(nextId++,FoodBlacklistPayload.class,FoodBlacklistPayload::encode,FoodBlacklistPayload::decode,FoodBlacklistPayload::handle);CHANNEL.registerMessage(nextId++,FoodEatingPreviewPayload.class,FoodEatingPreviewPayload::encode,FoodEatingPreviewPayload::decode,FoodEatingPreviewPayload::handle,Optional.of(NetworkDirection.PLAY_TO_CLIENT));CHANNEL.registerMessage(nextId++,FoodEatingConfirmPayload.class,FoodEatingConfirmPayload::encode,FoodEatingConfirmPayload::decode,FoodEatingConfirmPayload::handle,Optional.of(NetworkDirection.PLAY_TO_SERVER));CHANNEL.registerMessage(nextId++,FoodBlacklistRequestPayload.class,FoodBlacklistRequestPayload::encode,FoodBlacklistRequestPayload::decode,FoodBlacklistRequestPayload::handle,Optional.of(NetworkDirection.PLAY_TO_SERVER));}}}
