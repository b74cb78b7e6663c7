/*
 * Sends the server's planned food list to the client, where the handler opens
 * FoodEatingConfirmScreen with the whole message. Each entry's serving count is written separately
 * from its stack, and decoding puts that count back with m_41764_. The nonce and mode travel
 * unchanged, presumably so the reply in FoodEatingConfirmPayload can refer to this preview by its
 * nonce.
 */
package com.calvaria.craftflow.network;

import com.calvaria.craftflow.client.gui.FoodEatingConfirmScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class FoodEatingPreviewPayload {
    private final long nonce;
    private final int mode;
    private final List<ItemStack> foods;
    /**
     * Decode rejects lists longer than 4096 entries. The encoder does not check this, so a larger
     * list fails only when the other side decodes it.
     */
    private static final int MAX_ENTRIES = 4096;
    private static final int MAX_SERVINGS = 10_000;

    public FoodEatingPreviewPayload(long nonce, int mode, List<ItemStack> foods) {
        this.nonce = nonce;
        this.mode = mode;
        this.foods = foods;
    }

    public FoodEatingPreviewPayload(long nonce, boolean maxDiversity, List<ItemStack> foods) {
        this(nonce, maxDiversity ? 1 : 0, foods);
    }

    public static void encode(FoodEatingPreviewPayload msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.nonce);
        buf.writeInt(msg.mode);
        buf.m_130130_(msg.foods.size());
        for (ItemStack stack : msg.foods) {
            // The serving count goes first, then the stack produced by m_255036_(1), so the
            // stack's own count field does not limit the number sent.
            buf.m_130130_(stack.m_41613_());
            buf.m_130055_(stack.m_255036_(1));
        }
    }

    public static FoodEatingPreviewPayload decode(FriendlyByteBuf buf) {
        long nonce = buf.readLong();
        int mode = buf.readInt();
        int size = buf.m_130242_();
        // Checked before the ArrayList is sized, so a negative or huge count cannot trigger a
        // large allocation.
        if (size < 0 || size > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid food preview size: " + size);
        }
        List<ItemStack> stacks = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Servings are read before the stack, so a stack that turns out empty and is skipped
            // still uses up both fields and keeps the buffer in step. Values outside 1 to 10000
            // throw and abort the whole message.
            int servings = buf.m_130242_();
            if (servings < 1 || servings > MAX_SERVINGS) {
                throw new IllegalArgumentException("Invalid servings: " + servings);
            }
            ItemStack stack = buf.m_130267_();
            if (!stack.m_41619_()) {
                // An entry sent with servings 3 decodes as a stack with count 3. Stacks for which
                // m_41619_ is true are dropped, so the decoded list can be shorter than size.
                stack.m_41764_(servings);
                stacks.add(stack);
            }
        }
        return new FoodEatingPreviewPayload(nonce, mode, stacks);
    }

    public static void handle(FoodEatingPreviewPayload msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FoodEatingConfirmScreen.open(msg)));
        ctx.get().setPacketHandled(true);
    }

    public long nonce() {
        return nonce;
    }

    public int mode() {
        return mode;
    }

    public boolean maxDiversity() {
        // Only mode 1 counts. Mode 0, or any other value such as 2, gives false.
        return mode == 1;
    }

    public List<ItemStack> foods() {
        return foods;
    }
}
