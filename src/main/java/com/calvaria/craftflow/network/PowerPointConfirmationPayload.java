/*
 * Carries five values from server to client, which are a long nonce, an item count and three power
 * figures, and on arrival opens PowerPointConfirmationScreen with them.
 * PowerPointConfirmationReplyPayload sends a nonce of the same type back to the server together
 * with an accepted flag.
 */
package com.calvaria.craftflow.network;

import com.calvaria.craftflow.client.gui.PowerPointConfirmationScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * The constructor accepts any values, and only decode checks them. It reads fields in the same
 * order encode writes them, then throws IllegalArgumentException in three cases: the item count is
 * outside 1 to 16, current or required power is non-finite or outside 0 to 5, or granted power is
 * non-finite or outside the range above 0 up to 20 (so 0 fails and 20 passes). handle defers
 * opening the screen to the client's main thread with enqueueWork and marks the packet handled at
 * once.
 */
public final class PowerPointConfirmationPayload{private final long nonce;private final int itemCount;private final float currentPower;private final float requiredPower;private final float grantedPower;public PowerPointConfirmationPayload(long nonce,int itemCount,float currentPower,float requiredPower,float grantedPower){this.nonce=nonce;this.itemCount=itemCount;this.currentPower=currentPower;this.requiredPower=requiredPower;this.grantedPower=grantedPower;}public void encode(FriendlyByteBuf b){b.writeLong(nonce);b.m_130130_(itemCount);b.writeFloat(currentPower);b.writeFloat(requiredPower);b.writeFloat(grantedPower);}public static PowerPointConfirmationPayload decode(FriendlyByteBuf b){long nonce=b.readLong();int itemCount=b.m_130242_();float currentPower=b.readFloat();float requiredPower=b.readFloat();float grantedPower=b.readFloat();if(itemCount<1||itemCount>16||!validPower(currentPower)||!validPower(requiredPower)||!Float.isFinite(grantedPower)||grantedPower<=0||grantedPower>20)throw new IllegalArgumentException("Invalid Power Point confirmation payload");return new PowerPointConfirmationPayload(nonce,itemCount,currentPower,requiredPower,grantedPower);}private static boolean validPower(float value){return Float.isFinite(value)&&value>=0&&value<=5;}public void handle(Supplier<NetworkEvent.Context> context){NetworkEvent.Context ctx=context.get();ctx.enqueueWork(()->PowerPointConfirmationScreen.open(this));ctx.setPacketHandled(true);}public long nonce(){return nonce;}public int itemCount(){return itemCount;}public float currentPower(){return currentPower;}public float requiredPower(){return requiredPower;}public float grantedPower(){return grantedPower;}}
