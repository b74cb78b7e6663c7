/*
 * Carries a client request to run a chain of crafting recipes and executes it on the server. The
 * shorter constructors fill in defaults and end in the full constructor. encode writes the fields
 * in a fixed order, and decode reads them back in that same order, rejecting malformed counts or
 * indices. handle passes the decoded values to ServerHandlerBridge.execute on the server's work
 * queue. Fields are final, and the lists are stored as given rather than copied.
 */
package com.calvaria.craftflow.network;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PseudoCraftPayload {
    /**
     * Upper bound shared by the recipe count, each repeat count and the sum of all repeat counts
     * in decode; anything above it makes decode throw IllegalArgumentException.
     */
    private static final int MAX_RECIPES = 65535 + 30;

    private final List<ResourceLocation> recipeIds;
    /**
     * One entry per recipe id, each at least 1 after decoding; the constructors without this
     * parameter fill it with 1s.
     */
    private final List<Integer>          repeatCounts;
    private final boolean                rsCraft;
    private final boolean                outputToRs;
    /**
     * Positions into recipeIds; decode requires each to be within range and distinct.
     */
    private final List<Integer>          spiritStepIndices;
    /**
     * Decode checks only that these are no more numerous than the recipes and that each is
     * non-negative.
     */
    private final List<Integer>          selectedPathIndices;
    /**
     * Always between 1 and CraftingResolver.MAX_REQUESTED_COUNT, because the full constructor
     * clamps it.
     */
    private final int                    requestedCount;

    public PseudoCraftPayload(List<ResourceLocation> recipeIds, boolean rsCraft,
                              List<Integer> spiritStepIndices, List<Integer> selectedPathIndices) {
        // rsCraft also decides whether the result is returned to RS.
        this(recipeIds, rsCraft, spiritStepIndices, selectedPathIndices, rsCraft, 1);
    }

    /**
     * Lets the caller set outputToRs independently of rsCraft; requestedCount defaults to 1.
     */
    public PseudoCraftPayload(List<ResourceLocation> recipeIds, boolean rsCraft,
                              List<Integer> spiritStepIndices, List<Integer> selectedPathIndices,
                              boolean outputToRs) {
        this(recipeIds, rsCraft, spiritStepIndices, selectedPathIndices, outputToRs, 1);
    }

    public PseudoCraftPayload(List<ResourceLocation> recipeIds, boolean rsCraft,
                              List<Integer> spiritStepIndices, List<Integer> selectedPathIndices,
                              boolean outputToRs, int requestedCount) {
        // Repeats every recipe once: nCopies yields an unmodifiable list of 1s with the same
        // length as recipeIds.
        this(recipeIds, Collections.nCopies(recipeIds.size(), 1), rsCraft,
                spiritStepIndices, selectedPathIndices, outputToRs, requestedCount);
    }

    public PseudoCraftPayload(List<ResourceLocation> recipeIds, List<Integer> repeatCounts,
                              boolean rsCraft, List<Integer> spiritStepIndices,
                              List<Integer> selectedPathIndices, boolean outputToRs,
                              int requestedCount) {
        this.recipeIds           = recipeIds;
        this.repeatCounts        = repeatCounts;
        this.rsCraft             = rsCraft;
        this.outputToRs          = outputToRs;
        this.spiritStepIndices   = spiritStepIndices;
        this.selectedPathIndices = selectedPathIndices;
        // Clamps to the range 1 to MAX_REQUESTED_COUNT; for example 0 or a negative count becomes
        // 1, and anything above the maximum becomes the maximum.
        this.requestedCount = Math.max(1, Math.min(CraftingResolver.MAX_REQUESTED_COUNT, requestedCount));
    }

    /** Convenience constructor: no spirit-step indices. */
    public PseudoCraftPayload(List<ResourceLocation> recipeIds, boolean rsCraft) {
        this(recipeIds, rsCraft, new ArrayList<>(), new ArrayList<>());
    }

    /** Defaults to rsCraft=false, no spirit indices. */
    public PseudoCraftPayload(List<ResourceLocation> recipeIds) {
        this(recipeIds, false, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * The field order here is the wire format and must match decode exactly: recipe ids, repeat
     * counts, rsCraft, outputToRs, requestedCount, special-step indices, then path indices. Each
     * list is written as its size followed by its elements.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(recipeIds.size());
        for (ResourceLocation r : recipeIds) buf.m_130085_(r);
        // The length is written separately so decode can verify it equals the recipe count.
        buf.m_130130_(repeatCounts.size());
        for (Integer repeatCount : repeatCounts) buf.m_130130_(repeatCount);
        buf.writeBoolean(rsCraft);
        buf.writeBoolean(outputToRs);
        buf.m_130130_(requestedCount);
        buf.m_130130_(spiritStepIndices.size());
        for (int idx : spiritStepIndices) buf.m_130130_(idx);
        buf.m_130130_(selectedPathIndices.size());
        for (int idx : selectedPathIndices) buf.m_130130_(idx);
    }

    /**
     * Reads the fields in the order encode wrote them and throws IllegalArgumentException at the
     * first out-of-range value, so a malformed packet never produces an instance or reaches
     * handle.
     */
    public static PseudoCraftPayload decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        if (n < 0 || n > MAX_RECIPES) throw new IllegalArgumentException("Invalid recipe count: " + n);
        List<ResourceLocation> ids = new ArrayList<>(n);
        for (int i = 0; i < n; i++) ids.add(buf.m_130281_());

        int repeatCountSize = buf.m_130242_();
        // Each recipe needs exactly one repeat count; a mismatch is rejected rather than padded or
        // truncated.
        if (repeatCountSize != n) {
            throw new IllegalArgumentException("Invalid repeat count size: " + repeatCountSize);
        }
        List<Integer> repeatCounts = new ArrayList<>(repeatCountSize);
        // Summed in a long so that adding many counts, each up to MAX_RECIPES, cannot wrap before
        // the total check; for example, repeats 2, 3 and 1 give 6, well under the limit.
        long expanded = 0;
        for (int i = 0; i < repeatCountSize; i++) {
            int repeatCount = buf.m_130242_();
            if (repeatCount < 1 || repeatCount > MAX_RECIPES) {
                throw new IllegalArgumentException("Invalid repeat count: " + repeatCount);
            }
            repeatCounts.add(repeatCount);
            expanded += repeatCount;
        }
        if (expanded > MAX_RECIPES) {
            throw new IllegalArgumentException("Expanded recipe count is too large: " + expanded);
        }

        boolean rsCraft = buf.readBoolean();
        boolean outputToRs = buf.readBoolean();
        // Clamped the same way as in the constructor, so an out-of-range count is corrected rather
        // than rejected.
        int requestedCount = Math.max(1, Math.min(CraftingResolver.MAX_REQUESTED_COUNT, buf.m_130242_()));

        int nSpirit = buf.m_130242_();
        // There can be no more special steps than recipes, because each must name a distinct
        // recipe position.
        if (nSpirit < 0 || nSpirit > n) {
            throw new IllegalArgumentException("Invalid special step count: " + nSpirit);
        }
        List<Integer> spiritIndices = new ArrayList<>(nSpirit);
        Set<Integer> seenSpirit = new HashSet<>();
        for (int i = 0; i < nSpirit; i++) {
            int idx = buf.m_130242_();
            if (idx < 0 || idx >= n) {
                throw new IllegalArgumentException("Invalid special step index: " + idx);
            }
            // Set.add returns false for a repeated index, so the sequence 0, 2, 0 fails at the
            // third entry.
            if (!seenSpirit.add(idx)) {
                throw new IllegalArgumentException("Duplicate special step index: " + idx);
            }
            spiritIndices.add(idx);
        }

        int nPath = buf.m_130242_();
        if (nPath < 0 || nPath > n) {
            throw new IllegalArgumentException("Invalid path count: " + nPath);
        }
        List<Integer> pathIndices = new ArrayList<>(nPath);
        for (int i = 0; i < nPath; i++) {
            int pathIndex = buf.m_130242_();
            // Only negatives are rejected here; the number of entries is already limited to the
            // recipe count above.
            if (pathIndex < 0) {
                throw new IllegalArgumentException("Invalid path index: " + pathIndex);
            }
            pathIndices.add(pathIndex);
        }

        return new PseudoCraftPayload(
                ids,
                repeatCounts,
                rsCraft,
                spiritIndices,
                pathIndices,
                outputToRs,
                requestedCount);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        // enqueueWork defers the body to the server's main thread, so the bridge call runs there
        // rather than on the network thread.
        ctxSupplier.get().enqueueWork(() -> {
            ServerPlayer player = ctxSupplier.get().getSender();
            // With no sender, the request only logs this warning and does nothing else.
            if (player == null) { CraftFlow.LOGGER.warn("[Flow] PseudoCraft: sender null"); return; }
            CraftFlow.LOGGER.info("[Flow] PseudoCraft received: ids={}, special={}, rsCraft={}, outputRemote={}, requested={}",
                recipeIds.size(), spiritStepIndices.size(), rsCraft, outputToRs, requestedCount);
            ServerHandlerBridge.execute(player, recipeIds, repeatCounts, rsCraft, spiritStepIndices, selectedPathIndices, outputToRs, requestedCount);
        });
        // Marked as handled immediately, before the queued work has run.
        ctxSupplier.get().setPacketHandled(true);
    }
}
