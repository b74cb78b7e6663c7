/*
 * Carries a client's chosen recipes plus a target recipe and asks the server for a crafting
 * preview of them. The constructors default the target to the last selected id and the requested
 * count to 1. encode writes the list, an optional target behind a presence flag, rsCraft and the
 * count. decode reads these back in that order, and handle forwards them to
 * ServerHandlerBridge.previewSelections on the server thread.
 */
package com.calvaria.craftflow.network;

import com.calvaria.craftflow.crafting.CraftingResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Sent by the client to request a preview for the selected recipes. */
public class RecipeSelectionPayload {
    /**
     * Upper bound on the decoded list size; a larger or negative size throws.
     */
    private static final int MAX_RECIPES = 65535 + 30;

    private final List<ResourceLocation> selectedRecipeIds;
    private final ResourceLocation       targetRecipeId;
    private final boolean                rsCraft;
    /**
     * Clamped to the range 1 to CraftingResolver.MAX_REQUESTED_COUNT by the full constructor.
     */
    private final int                    requestedCount;

    public RecipeSelectionPayload(List<ResourceLocation> selectedRecipeIds, boolean rsCraft) {
        // With an empty list the target is null; otherwise it is the last element, so a list a, b,
        // c targets c.
        this(selectedRecipeIds,
                selectedRecipeIds.isEmpty() ? null
                        : selectedRecipeIds.get(selectedRecipeIds.size() - 1),
                rsCraft);
    }

    public RecipeSelectionPayload(List<ResourceLocation> selectedRecipeIds,
                                  ResourceLocation targetRecipeId,
                                  boolean rsCraft) {
        this(selectedRecipeIds, targetRecipeId, rsCraft, 1);
    }

    public RecipeSelectionPayload(List<ResourceLocation> selectedRecipeIds,
                                  ResourceLocation targetRecipeId,
                                  boolean rsCraft,
                                  int requestedCount) {
        this.selectedRecipeIds = selectedRecipeIds;
        this.targetRecipeId = targetRecipeId;
        this.rsCraft = rsCraft;
        this.requestedCount = Math.max(1, Math.min(CraftingResolver.MAX_REQUESTED_COUNT, requestedCount));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(selectedRecipeIds.size());
        for (ResourceLocation id : selectedRecipeIds) {
            buf.m_130085_(id);
        }
        // The presence flag lets a null target be sent; decode reads an id only when this flag is
        // true.
        buf.writeBoolean(targetRecipeId != null);
        if (targetRecipeId != null) {
            buf.m_130085_(targetRecipeId);
        }
        buf.writeBoolean(rsCraft);
        buf.m_130130_(requestedCount);
    }

    public static RecipeSelectionPayload decode(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        if (size < 0 || size > MAX_RECIPES) {
            throw new IllegalArgumentException("Invalid recipe count: " + size);
        }
        List<ResourceLocation> recipeIds = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            recipeIds.add(buf.m_130281_());
        }
        // When no target was sent, decode falls back to the last recipe id, so a null target with
        // a non-empty list arrives as that last id.
        ResourceLocation targetRecipeId = buf.readBoolean() ? buf.m_130281_()
                : recipeIds.isEmpty() ? null : recipeIds.get(recipeIds.size() - 1);
        // Java evaluates arguments left to right, so rsCraft is read before the count, matching
        // the order encode wrote them; the constructor then clamps the count.
        return new RecipeSelectionPayload(recipeIds, targetRecipeId, buf.readBoolean(), buf.m_130242_());
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        // The preview runs later on the server thread, not on the network thread.
        ctxSupplier.get().enqueueWork(() -> {
            ServerPlayer player = ctxSupplier.get().getSender();
            // Without a sender the request is dropped silently.
            if (player == null) {
                return;
            }
            ServerHandlerBridge.previewSelections(player, selectedRecipeIds, targetRecipeId, rsCraft, requestedCount);
        });
        ctxSupplier.get().setPacketHandled(true);
    }
}
