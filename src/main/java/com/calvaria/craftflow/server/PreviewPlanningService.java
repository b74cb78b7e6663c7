/*
 * Runs crafting plan previews and max-craftable counts off the server thread, keeping at most one
 * outstanding request per player. Each submit takes a fresh token, records it in a shared
 * per-player map, cancels and dequeues any earlier request, then hands a FutureTask to a bounded
 * pool. The worker computes while polling the map so it can stop early once superseded, then
 * schedules delivery back on the server thread. There the completion runs only if the map still
 * holds that exact token and task. Preview and max requests share one map, so submitting either
 * kind replaces the other.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingResolver;
import com.calvaria.craftflow.crafting.PlanQueryResult;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PreviewPlanningService {
    @FunctionalInterface public interface Completion { void accept(ServerPlayer player, PlanQueryResult result); }
    @FunctionalInterface public interface MaxCompletion { void accept(ServerPlayer player, int maxCount); }
    @FunctionalInterface public interface PreparedCompletion { void accept(ServerPlayer player, PlanQueryResult result, @Nullable CraftingResolver.PreparedQuery query); }

    /**
     * Record equality compares both token and task, which lets the two-argument ACTIVE.remove
     * match only the request it was built for.
     */
    private record Request(long token, FutureTask<?> task) {}

    /**
     * One counter serves all players and both request kinds, so each token is unique process-wide.
     */
    private static final AtomicLong TOKENS = new AtomicLong();
    private static final ConcurrentHashMap<UUID, Request> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Four workers with 256 queued tasks; once full, AbortPolicy makes execute throw
     * RejectedExecutionException.
     */
    private static final ThreadPoolExecutor PREVIEW_EXECUTOR =
            createExecutor("preview", 4, 256);
    /**
     * A single worker with a 64-task queue.
     */
    private static final ThreadPoolExecutor MAX_EXECUTOR =
            createExecutor("max", 1, 64);

    private PreviewPlanningService() {
    }

    public static void submit(ServerPlayer player, CraftingResolver.PreparedQuery query, Completion completion) {
        submitDeferred(player, () -> query, (submittedPlayer, result, ignored) -> completion.accept(submittedPlayer, result));
    }

    /**
     * Obtains the query from the supplier and runs the thorough planning on the bounded preview worker pool.
     * The completion is invoked on the server thread only if this request is still the player's current one.
     */
    public static void submitDeferred(ServerPlayer player,
                                      Supplier<CraftingResolver.PreparedQuery> supplier,
                                      PreparedCompletion completion) {
        UUID playerUuid = player.m_20148_();
        MinecraftServer server = player.f_8924_;
        long token = TOKENS.incrementAndGet();
        // The task body needs a reference to its own FutureTask to rebuild the Request in finish;
        // the array is filled before execute, so the worker always sees it set.
        @SuppressWarnings("unchecked")
        FutureTask<?>[] taskHolder = new FutureTask[1];
        FutureTask<?> task = new FutureTask<>(() -> {
            CraftingResolver.PreparedQuery query = null;
            PlanQueryResult result;
            try {
                query = supplier.get();
                // The stop check turns true as soon as a newer submit or a cancel has replaced or
                // removed this token.
                result = query.executeThorough(() -> !isCurrent(playerUuid, token));
            } catch (Throwable throwable) {
                CraftFlow.LOGGER.error("[Planner] asynchronous query failed for {}", playerUuid, throwable);
                // Any throwable, including one from the supplier, becomes NO_PLAN; if the supplier
                // threw, query stays null and the completion receives null.
                result = PlanQueryResult.failure(PlanQueryResult.Status.NO_PLAN);
            }
            PlanQueryResult finalResult = result;
            CraftingResolver.PreparedQuery finalQuery = query;
            // Delivery is scheduled even after failure; finish decides whether it is dropped.
            server.execute(() -> finish(playerUuid, token, taskHolder[0], server, finalResult, finalQuery, completion));
            return null;
        });
        taskHolder[0] = task;
        Request request = new Request(token, task);
        // Registering before execute makes isCurrent true by the time the worker starts.
        Request previous = ACTIVE.put(playerUuid, request);
        if (previous != null) {
            // cancel(true) interrupts a running worker and removeTask drops one still queued; a
            // task that finishes anyway is filtered out in finish because its Request is gone from
            // the map.
            previous.task().cancel(true);
            removeTask(previous.task());
        }
        try {
            PREVIEW_EXECUTOR.execute(task);
        } catch (RejectedExecutionException rejected) {
            // The two-argument remove clears only this request, so a newer one registered
            // meanwhile survives.
            ACTIVE.remove(playerUuid, request);
            task.cancel(false);
            SpecialRecipeHelper.sendPreviewError(player, "配方规划队列繁忙，请稍后重试");
        }
    }

    public static void submitMax(ServerPlayer player, CraftingResolver.PreparedQuery query, MaxCompletion completion) {
        submitMaxDeferred(player, () -> query, completion);
    }

    public static void submitMaxDeferred(ServerPlayer player,
                                         Supplier<CraftingResolver.PreparedQuery> supplier,
                                         MaxCompletion completion) {
        UUID playerUuid = player.m_20148_();
        MinecraftServer server = player.f_8924_;
        long token = TOKENS.incrementAndGet();
        @SuppressWarnings("unchecked")
        FutureTask<?>[] taskHolder = new FutureTask[1];
        FutureTask<?> task = new FutureTask<>(() -> {
            int result;
            try {
                // A failure here is still delivered as a count of 0, unlike a cancelled preview.
                result = supplier.get().calculateMaxCraftable(() -> !isCurrent(playerUuid, token));
            } catch (Throwable throwable) {
                // A failure is logged and reports 0 craftable.
                CraftFlow.LOGGER.error("[MaxCraft] calculation failed", throwable);
                result = 0;
            }
            int finalResult = result;
            server.execute(() -> finishMax(playerUuid, token, taskHolder[0], server, finalResult, completion));
            return null;
        });
        taskHolder[0] = task;
        Request request = new Request(token, task);
        Request previous = ACTIVE.put(playerUuid, request);
        if (previous != null) {
            previous.task().cancel(true);
            removeTask(previous.task());
        }
        try {
            MAX_EXECUTOR.execute(task);
        } catch (RejectedExecutionException rejected) {
            ACTIVE.remove(playerUuid, request);
            task.cancel(false);
            SpecialRecipeHelper.sendPreviewError(player, "配方规划队列繁忙，请稍后重试");
        }
    }

    public static void cancel(UUID playerUuid) {
        Request request = ACTIVE.remove(playerUuid);
        if (request != null) {
            request.task().cancel(true);
            removeTask(request.task());
        }
    }

    public static void cancelAll() {
        ACTIVE.forEach((uuid, request) -> request.task().cancel(true));
        ACTIVE.clear();
        // Queued tasks are discarded unrun, so they never schedule a finish.
        PREVIEW_EXECUTOR.getQueue().clear();
        MAX_EXECUTOR.getQueue().clear();
    }

    private static void finish(UUID playerUuid, long token, FutureTask<?> task,
                               MinecraftServer server, PlanQueryResult result,
                               @Nullable CraftingResolver.PreparedQuery query,
                               PreparedCompletion completion) {
        Request request = new Request(token, task);
        // Returns false when superseded or cancelled: if tokens 5 then 6 were submitted, finish
        // for 5 sees 6 in the map and returns without calling the completion.
        if (!ACTIVE.remove(playerUuid, request)) return;
        // The entry is already removed, so a cancelled result clears the slot yet is never
        // delivered.
        if (result.status() == PlanQueryResult.Status.CANCELLED) return;
        // Null when the player has left, in which case the result is discarded.
        ServerPlayer player = server.m_6846_().m_11259_(playerUuid);
        if (player != null) {
            completion.accept(player, result, query);
        }
    }

    private static boolean isCurrent(UUID playerUuid, long token) {
        Request request = ACTIVE.get(playerUuid);
        return request != null && request.token() == token;
    }

    private static void finishMax(UUID playerUuid, long token, FutureTask<?> task,
                                  MinecraftServer server, int result, MaxCompletion completion) {
        Request request = new Request(token, task);
        if (!ACTIVE.remove(playerUuid, request)) return;
        ServerPlayer player = server.m_6846_().m_11259_(playerUuid);
        if (player != null) {
            completion.accept(player, result);
        }
    }

    private static void removeTask(FutureTask<?> task) {
        // A task sits in only one of the two queues; remove on the other pool has no effect.
        PREVIEW_EXECUTOR.remove(task);
        MAX_EXECUTOR.remove(task);
    }

    private static ThreadPoolExecutor createExecutor(String name, int threads, int queueCapacity) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                threads, threads, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queueCapacity), threadFactory(name),
                new ThreadPoolExecutor.AbortPolicy());
        // With core timeout on, every idle thread exits after 30 seconds and a new one is created
        // on demand.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static ThreadFactory threadFactory(String name) {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable,
                    "CraftFlow-Planner-" + name + "-" + counter.incrementAndGet());
            // Daemon threads do not keep the JVM alive at shutdown, and the reduced priority
            // favours the server thread.
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        };
    }
}
