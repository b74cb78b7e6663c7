/*
 * Keeps a server-wide list of pending special-recipe outputs and hands each one to its player once
 * the machine at the recorded position gives it up. The expect methods register an entry whose
 * expiry is at least 200 ticks ahead. onEntityJoin catches a matching item entity dropped near the
 * origin, while onServerTick polls a slice of the list each tick to pull the item from the block's
 * inventory, drain an expected fluid, or take a placed block. Both paths remove the entry and call
 * deliver, which routes the stack by the entry's buffered and outputRemote flags. The shared lists
 * are touched only inside static synchronized methods, and a thread-local depth counter marks
 * entries registered between pushForcedBuffering and popForcedBuffering as buffered.
 */
package com.calvaria.craftflow.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Tracks delayed special-recipe results and delivers them to the player once the
 * source machine has released them, either as a dropped item or from its inventory.
 */
public final class AsyncSpecialOutputTracker {

    /**
     * Pending entries in registration order; an entry leaves this list when it is delivered,
     * cancelled, or polled after its expiresAt tick has passed.
     */
    private static final List<ExpectedOutput> EXPECTED = new ArrayList<>();
    /**
     * Entries already matched by a dropped item, stamped with the tick of the match, so further
     * matching drops in that same tick go to the same destination.
     */
    private static final List<Spillover> SPILLOVERS = new ArrayList<>();
    /**
     * Per-tick polling budget shared with MAX_TICK_NANOS: at most 128 entries are visited and at
     * most 2 ms (2,000,000 ns) is spent, whichever runs out first.
     */
    private static final int MAX_TICK_CHECKS = 128;
    private static final long MAX_TICK_NANOS = 2_000_000L;
    /**
     * Nesting depth of forced buffering on the current thread; any value above zero makes newly
     * registered entries buffered.
     */
    private static final ThreadLocal<Integer> FORCE_BUFFERING = ThreadLocal.withInitial(() -> 0);
    /**
     * Round-robin position in EXPECTED, kept between ticks so a long list is polled in slices
     * instead of always from its start.
     */
    private static int scanCursor;

    /**
     * One pending output. maxDistanceSq bounds how far from origin a dropped item may land and
     * still match. slots limits which inventory slots are searched. A non-null fluid switches
     * polling to draining that fluid, and a non-null ready must return true before the entry can
     * match.
     */
    private record ExpectedOutput(UUID playerId, ResourceKey<Level> dimension,
                                  BlockPos origin, ItemStack expected,
                                  @Nullable Object network, boolean outputRemote,
                                  boolean buffered,
                                  @Nullable BooleanSupplier ready,
                                  @Nullable int[] slots,
                                  @Nullable FluidStack fluid,
                                  int expiresAt, double maxDistanceSq) {
    }

    /** An output already matched this tick; further matching drops in the same tick are captured too. */
    private record Spillover(ExpectedOutput expected, int tick) {
    }

    private AsyncSpecialOutputTracker() {
    }

    /**
     * Uses a default match radius of 12 blocks, stored squared as 144. Expiry is the current
     * server tick plus the delay, with a floor of 200 ticks: at tick 1000 a delay of 40 expires
     * after tick 1200. Empty stacks register nothing, and a copy of the stack is stored so later
     * changes by the caller do not reach the entry.
     */
    public static synchronized void expect(ServerPlayer player, BlockPos pos, ItemStack stack,
                                           @Nullable Object network, boolean outputRemote, int delay) {
        if (stack.m_41619_()) return;
        EXPECTED.add(new ExpectedOutput(player.m_20148_(), player.m_284548_().m_46472_(),
                pos.m_7949_(), stack.m_41777_(), network, outputRemote, isBufferingForced(),
                null, null, null,
                player.f_8924_.m_129921_() + Math.max(200, delay), 144.0D));
    }

    public static synchronized void expectNearby(ServerPlayer player, BlockPos pos, ItemStack stack,
                                                  @Nullable Object network, boolean outputRemote,
                                                  int delay, double nearbyRadius) {
        if (stack.m_41619_()) return;
        // The radius is clamped to at least 0.5 blocks and stored squared (3 becomes 9.0), because
        // matching compares squared distances.
        double radius = Math.max(0.5D, nearbyRadius);
        EXPECTED.add(new ExpectedOutput(player.m_20148_(), player.m_284548_().m_46472_(),
                pos.m_7949_(), stack.m_41777_(), network, outputRemote, isBufferingForced(),
                null, null, null,
                player.f_8924_.m_129921_() + Math.max(200, delay), radius * radius));
    }

    /**
     * The slots array is cloned so the caller can reuse it; null means every slot of the inventory
     * is searched.
     */
    public static synchronized void expectInSlot(ServerPlayer player, BlockPos pos,
                                                 ItemStack stack, @Nullable Object network,
                                                 boolean outputRemote, int delay, int... slots) {
        if (stack.m_41619_()) return;
        EXPECTED.add(new ExpectedOutput(player.m_20148_(), player.m_284548_().m_46472_(),
                pos.m_7949_(), stack.m_41777_(), network, outputRemote, isBufferingForced(),
                null, slots == null ? null : slots.clone(), null,
                player.f_8924_.m_129921_() + Math.max(200, delay), 144.0D));
    }

    /**
     * The entry can match, by drop or by polling, only while ready returns true; an exception from
     * ready counts as not ready.
     */
    public static synchronized void expectWhen(ServerPlayer player, BlockPos pos, ItemStack stack,
                                               @Nullable Object network, boolean outputRemote,
                                               int delay, BooleanSupplier ready) {
        if (stack.m_41619_()) return;
        EXPECTED.add(new ExpectedOutput(player.m_20148_(), player.m_284548_().m_46472_(),
                pos.m_7949_(), stack.m_41777_(), network, outputRemote, isBufferingForced(),
                ready, null, null, player.f_8924_.m_129921_() + Math.max(200, delay), 144.0D));
    }

    /**
     * Always buffered regardless of the thread-local depth, so delivery records the output rather
     * than returning it.
     */
    public static synchronized void expectBuffered(ServerPlayer player, BlockPos pos,
                                                   ItemStack stack, @Nullable Object network,
                                                   boolean outputRemote, int delay) {
        if (stack.m_41619_()) return;
        EXPECTED.add(new ExpectedOutput(player.m_20148_(), player.m_284548_().m_46472_(),
                pos.m_7949_(), stack.m_41777_(), network, outputRemote, true,
                null, null, null, player.f_8924_.m_129921_() + Math.max(200, delay), 144.0D));
    }

    /**
     * With a fluid set, polling drains that fluid from the block and then delivers the item stack;
     * an empty fluid or an empty stack registers nothing.
     */
    public static synchronized void expectFluidWhen(ServerPlayer player, BlockPos pos,
                                                    FluidStack fluid, ItemStack stack,
                                                    @Nullable Object network,
                                                    boolean outputRemote, int delay,
                                                    BooleanSupplier ready) {
        if (fluid.isEmpty() || stack.m_41619_()) return;
        EXPECTED.add(new ExpectedOutput(player.m_20148_(), player.m_284548_().m_46472_(),
                pos.m_7949_(), stack.m_41777_(), network, outputRemote, isBufferingForced(),
                ready, null, fluid.copy(),
                player.f_8924_.m_129921_() + Math.max(200, delay), 144.0D));
    }

    /**
     * Removes only buffered entries for this player at exactly this position whose stack has the
     * same item and tags; stack counts are not compared.
     */
    public static synchronized void cancelBuffered(ServerPlayer player, BlockPos pos, ItemStack stack) {
        EXPECTED.removeIf(expected -> expected.buffered()
                && expected.playerId().equals(player.m_20148_())
                && expected.origin().equals(pos)
                && ItemStack.m_150942_(expected.expected(), stack));
    }

    /**
     * Uses the same match as cancelBuffered but ignores the buffered flag.
     */
    public static synchronized void cancel(ServerPlayer player, BlockPos pos, ItemStack stack) {
        EXPECTED.removeIf(expected -> expected.playerId().equals(player.m_20148_())
                && expected.origin().equals(pos)
                && ItemStack.m_150942_(expected.expected(), stack));
    }

    /**
     * Must be paired with popForcedBuffering on the same thread, or every later registration on
     * that thread stays buffered.
     */
    public static void pushForcedBuffering() {
        FORCE_BUFFERING.set(FORCE_BUFFERING.get() + 1);
    }

    public static void popForcedBuffering() {
        // Removing the thread-local at zero also absorbs an extra pop, so the depth never goes
        // below zero.
        int next = FORCE_BUFFERING.get() - 1;
        if (next <= 0) {
            FORCE_BUFFERING.remove();
        } else {
            FORCE_BUFFERING.set(next);
        }
    }

    private static boolean isBufferingForced() {
        return FORCE_BUFFERING.get() > 0;
    }

    public static synchronized boolean hasBuffered(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        for (ExpectedOutput expected : EXPECTED) {
            if (expected.buffered() && expected.playerId().equals(playerId)) return true;
        }
        return false;
    }

    /**
     * Records are immutable, so each buffered entry for the player is replaced in place by a copy
     * with buffered false. Those entries then deliver through outputRemote or directly to the
     * player.
     */
    public static synchronized void releaseBuffered(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        for (int index = 0; index < EXPECTED.size(); index++) {
            ExpectedOutput expected = EXPECTED.get(index);
            if (expected.buffered() && expected.playerId().equals(playerId)) {
                EXPECTED.set(index, new ExpectedOutput(expected.playerId(), expected.dimension(),
                        expected.origin(), expected.expected(), expected.network(),
                        expected.outputRemote(), false, expected.ready(), expected.slots(),
                        expected.fluid(), expected.expiresAt(), expected.maxDistanceSq()));
            }
        }
    }

    /**
     * Server-side only. A new item entity is checked first against this tick's spillovers and then
     * against pending entries in list order. The first match cancels the spawn, so the item never
     * enters the world, and a copy of its stack is delivered instead.
     */
    public static synchronized void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ItemEntity item)) return;
        ItemStack landed = item.m_32055_();
        if (landed.m_41619_()) return;

        int currentTick = event.getLevel().m_7654_().m_129921_();
        for (Iterator<Spillover> spillovers = SPILLOVERS.iterator(); spillovers.hasNext(); ) {
            Spillover spillover = spillovers.next();
            ExpectedOutput match = spillover.expected();
            // Spillovers from earlier ticks are pruned here as well as at the end of each tick.
            if (spillover.tick() != currentTick) {
                spillovers.remove();
                continue;
            }
            if (!event.getLevel().m_46472_().equals(match.dimension())
                    || match.origin().m_123331_(item.m_20183_()) > match.maxDistanceSq()
                    || !ItemStack.m_150942_(landed, match.expected())) {
                continue;
            }
            ServerPlayer player = event.getLevel().m_7654_().m_6846_().m_11259_(match.playerId());
            // If the owner is offline the drop is left alone and the next candidate is tried.
            if (player == null) continue;
            event.setCanceled(true);
            deliver(match, player, landed.m_41777_());
            return;
        }

        for (Iterator<ExpectedOutput> expectedIterator = EXPECTED.iterator(); expectedIterator.hasNext(); ) {
            ExpectedOutput match = expectedIterator.next();
            // A match needs the same dimension, a ready entry, a landing point within
            // maxDistanceSq of origin, and the same item and tags; the count is not checked.
            if (!event.getLevel().m_46472_().equals(match.dimension())
                    || !isReady(match)
                    || match.origin().m_123331_(item.m_20183_()) > match.maxDistanceSq()
                    || !ItemStack.m_150942_(landed, match.expected())) {
                continue;
            }
            ServerPlayer player = event.getLevel().m_7654_().m_6846_().m_11259_(match.playerId());
            if (player == null) continue;
            ItemStack captured = landed.m_41777_();
            expectedIterator.remove();
            // Recorded as a spillover so further matching drops in this same tick are also
            // captured after the entry has left EXPECTED.
            SPILLOVERS.add(new Spillover(match, currentTick));
            event.setCanceled(true);
            deliver(match, player, captured);
            return;
        }
    }

    /**
     * Acts only in the END phase and handles outputs that the machine holds instead of dropping.
     */
    public static synchronized void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        int currentTick = event.getServer().m_129921_();
        SPILLOVERS.removeIf(spillover -> spillover.tick() != currentTick);
        if (EXPECTED.isEmpty()) return;
        long deadline = System.nanoTime() + MAX_TICK_NANOS;
        int checked = 0;
        // The budget counts removals too. With 300 cheap entries, 128 are visited per tick, so a
        // full pass takes three ticks.
        while (!EXPECTED.isEmpty() && checked++ < MAX_TICK_CHECKS && System.nanoTime() < deadline) {
            // Wraps to the start once the cursor passes the end, including when removals have
            // shrunk the list.
            if (scanCursor >= EXPECTED.size()) scanCursor = 0;
            ExpectedOutput expected = EXPECTED.get(scanCursor);
            // Expiry is strict: an entry expiring at tick 1200 is still tried on tick 1200 and
            // dropped on tick 1201. The cursor is not advanced because the next entry shifts into
            // this index.
            if (currentTick > expected.expiresAt()) {
                EXPECTED.remove(scanCursor);
                continue;
            }
            ServerPlayer player = event.getServer().m_6846_().m_11259_(expected.playerId());
            ServerLevel level = event.getServer().m_129880_(expected.dimension());
            // An offline player, an unloaded dimension or chunk, or a not-ready entry is skipped
            // until a later pass, though it still expires on schedule.
            if (player == null || level == null || !level.m_46805_(expected.origin())
                    || !isReady(expected)) {
                scanCursor++;
                continue;
            }
            // When the expected item is a block item and that block now stands at origin, the
            // block itself is the output: it is replaced in the world and a copy of the expected
            // stack is delivered.
            if (expected.expected().m_41720_() instanceof BlockItem blockItem
                    && level.m_8055_(expected.origin()).m_60713_(blockItem.m_40614_())) {
                level.m_7731_(expected.origin(), Blocks.f_50016_.m_49966_(), 3);
                EXPECTED.remove(scanCursor);
                deliver(expected, player, expected.expected().m_41777_());
                continue;
            }
            BlockEntity blockEntity = level.m_7702_(expected.origin());
            if (blockEntity == null) {
                scanCursor++;
                continue;
            }
            if (expected.fluid() != null) {
                // The simulated drain runs first, so nothing is drained unless the full amount of
                // the same fluid is available. The executed drain is checked again because it can
                // still return less.
                IFluidHandler handler = blockEntity.getCapability(ForgeCapabilities.FLUID_HANDLER)
                        .resolve().orElse(null);
                FluidStack simulated = handler == null ? FluidStack.EMPTY :
                        handler.drain(expected.fluid(), IFluidHandler.FluidAction.SIMULATE);
                if (simulated.getAmount() < expected.fluid().getAmount() || !simulated.isFluidEqual(expected.fluid())) {
                    scanCursor++;
                    continue;
                }
                FluidStack executed = handler.drain(expected.fluid(),
                        IFluidHandler.FluidAction.EXECUTE);
                if (executed.getAmount() < expected.fluid().getAmount()) {
                    scanCursor++;
                    continue;
                }
                EXPECTED.remove(scanCursor);
                deliver(expected, player, expected.expected().m_41777_());
                continue;
            }

            // The item-handler capability is tried first. A Container block entity is searched
            // directly only if that found nothing, and on success it is marked changed and a block
            // update is sent so clients see the slot change.
            ItemStack collected = extract(blockEntity, expected.expected(), expected.slots());
            if (collected.m_41619_() && blockEntity instanceof Container inventory) {
                collected = extract(inventory, expected.expected(), expected.slots());
                if (!collected.m_41619_()) {
                    inventory.m_6596_();
                    level.m_7260_(expected.origin(), blockEntity.m_58900_(), blockEntity.m_58900_(), 3);
                }
            }
            if (collected.m_41619_()) {
                scanCursor++;
                continue;
            }
            EXPECTED.remove(scanCursor);
            deliver(expected, player, collected);
        }
        // Resets the cursor once nothing is pending.
        if (EXPECTED.isEmpty()) scanCursor = 0;
    }

    /**
     * Takes from the first allowed slot holding the same item and tags, asking for the expected
     * count (at least 1), so the result may hold fewer items. Out-of-range slot numbers are
     * skipped, and an empty result means nothing was found.
     */
    private static ItemStack extract(IItemHandler inventory, ItemStack expected,
                                     @Nullable int[] allowedSlots) {
        int[] slots = allowedSlots;
        if (slots == null) {
            slots = new int[inventory.getSlots()];
            for (int index = 0; index < slots.length; index++) slots[index] = index;
        }
        for (int slot : slots) {
            if (slot < 0 || slot >= inventory.getSlots()) continue;
            ItemStack stored = inventory.getStackInSlot(slot);
            if (stored.m_41619_() || !ItemStack.m_150942_(stored, expected)) continue;
            ItemStack extracted = inventory.extractItem(slot, Math.max(1, expected.m_41613_()), false);
            if (!extracted.m_41619_()) return extracted;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Searches the unsided handler first, then each side's handler, skipping any side that returns
     * the very handler object already searched.
     */
    private static ItemStack extract(BlockEntity entity, ItemStack expected, @Nullable int[] allowedSlots) {
        IItemHandler inventory = entity.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .resolve().orElse(null);
        if (inventory != null) {
            ItemStack extracted = extract(inventory, expected, allowedSlots);
            if (!extracted.m_41619_()) return extracted;
        }
        for (Direction side : Direction.values()) {
            IItemHandler sideInventory = entity.getCapability(
                    ForgeCapabilities.ITEM_HANDLER, side).resolve().orElse(null);
            if (sideInventory == null || sideInventory == inventory) continue;
            ItemStack extracted = extract(sideInventory, expected, allowedSlots);
            if (!extracted.m_41619_()) return extracted;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Container counterpart of the handler search, with the same slot, count and empty-result
     * rules.
     */
    private static ItemStack extract(Container inventory, ItemStack expected,
                                     @Nullable int[] allowedSlots) {
        int[] slots = allowedSlots;
        if (slots == null) {
            slots = new int[inventory.m_6643_()];
            for (int index = 0; index < slots.length; index++) slots[index] = index;
        }
        for (int slot : slots) {
            if (slot < 0 || slot >= inventory.m_6643_()) continue;
            ItemStack stored = inventory.m_8020_(slot);
            if (stored.m_41619_() || !ItemStack.m_150942_(stored, expected)) continue;
            ItemStack extracted = inventory.m_7407_(slot, Math.max(1, expected.m_41613_()));
            if (!extracted.m_41619_()) return extracted;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Any throwable from the supplier is treated as not ready, so a failing condition leaves the
     * entry waiting until it expires.
     */
    private static boolean isReady(ExpectedOutput expected) {
        try {
            return expected.ready() == null || expected.ready().getAsBoolean();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Buffered takes priority over outputRemote: a buffered entry's stack is only recorded through
     * recordExecutionOutput. The network object is passed on only when outputRemote is set and the
     * entry is not buffered.
     */
    private static void deliver(ExpectedOutput expected, ServerPlayer player, ItemStack output) {
        if (expected.buffered()) {
            SpecialRecipeHelper.recordExecutionOutput(player, output);
        } else if (expected.outputRemote()) {
            SpecialRecipeHelper.returnToBestStorage(player, expected.network(), output);
        } else {
            SpecialRecipeHelper.returnToPlayer(player, output);
        }
    }
}
