/*
 * Forwards server crafting requests and Forge events to static void methods of
 * RecursiveExecutionCore, chosen by method name on each call. Each public method passes its
 * parameter types and arguments to invoke, which finds the target with Class.forName and a
 * MethodHandles lookup and calls it. Nothing is cached, so the class and method are found again on
 * every call. A missing class or method, a signature mismatch or an exception thrown by the target
 * is logged and swallowed, so callers get neither a result nor an error.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

public final class ServerPseudoCraftHandler {
    private ServerPseudoCraftHandler() {}

    // Dispatches reflectively to a static void method on RecursiveExecutionCore, logging any failure
    static void invoke(String method, Class<?>[] types, Object... args) {
        // The types array must match the target's declared parameters exactly, for example
        // boolean.class and not Boolean.class. findStatic also requires a void return type.
        try {
            Class<?> core = Class.forName(
                    "com.calvaria.craftflow.server.RecursiveExecutionCore",
                    false,
                    ServerPseudoCraftHandler.class.getClassLoader());
            // invokeWithArguments unboxes the boxed arguments to match the primitive parameter
            // types in the method type.
            MethodHandles.lookup().findStatic(core, method, MethodType.methodType(void.class, types)).invokeWithArguments(args);
        } catch (Throwable throwable) {
            CraftFlow.LOGGER.error("[CraftFlow] handler {} failed", method, throwable);
        }
    }

    /**
     * The body is empty, so calling it does nothing.
     */
    public static void register() {}

    public static void captureCraftingNetwork(ServerPlayer player) {
        invoke("captureCraftingNetwork", new Class<?>[] { ServerPlayer.class }, player);
    }

    public static void clearCraftingNetwork(ServerPlayer player) {
        invoke("clearCraftingNetwork", new Class<?>[] { ServerPlayer.class }, player);
    }

    public static void clearPlayerState(ServerPlayer player) {
        invoke("clearPlayerState", new Class<?>[] { ServerPlayer.class }, player);
    }

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        invoke("onServerTick", new Class<?>[] { TickEvent.ServerTickEvent.class }, event);
    }

    public static void onSpecialOutputJoin(EntityJoinLevelEvent event) {
        invoke("onSpecialOutputJoin", new Class<?>[] { EntityJoinLevelEvent.class }, event);
    }

    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        invoke("onContainerOpen", new Class<?>[] { PlayerContainerEvent.Open.class }, event);
    }

    /**
     * Because generics are erased, List.class matches the target's List parameters whatever their
     * element types. The parallel lists are passed through without any size or content check.
     */
    public static void execute(
            ServerPlayer player,
            List<ResourceLocation> recipeIds,
            List<Integer> repeatCounts,
            boolean useNetwork,
            List<Integer> spiritStepIndices,
            List<Integer> selectedPathIndices,
            boolean outputToNetwork,
            int requestedCount) {
        // The eight types are listed in the same order as the arguments after them; changing one
        // without the other makes findStatic fail, and the call is then only logged.
        invoke(
                "execute",
                new Class<?>[] {
                    ServerPlayer.class,
                    List.class,
                    List.class,
                    boolean.class,
                    List.class,
                    List.class,
                    boolean.class,
                    int.class
                },
                player,
                recipeIds,
                repeatCounts,
                useNetwork,
                spiritStepIndices,
                selectedPathIndices,
                outputToNetwork,
                requestedCount);
    }

    /**
     * Single-recipe preview. It has the same signature-matching rule as execute, with the four
     * types matching the four arguments.
     */
    public static void handlePreviewRequest(
            ServerPlayer player,
            ResourceLocation recipeId,
            boolean useNetwork,
            int requestedCount) {
        invoke(
                "handlePreviewRequest",
                new Class<?>[] { ServerPlayer.class, ResourceLocation.class, boolean.class, int.class },
                player,
                recipeId,
                useNetwork,
                requestedCount);
    }

    /**
     * A preview that also carries the caller's selected recipe ids; its five types follow the
     * argument order.
     */
    public static void handlePreviewRequestWithSelections(
            ServerPlayer player,
            List<ResourceLocation> selectedIds,
            ResourceLocation targetRecipeId,
            boolean useNetwork,
            int requestedCount) {
        invoke(
                "handlePreviewRequestWithSelections",
                new Class<?>[] {
                    ServerPlayer.class,
                    List.class,
                    ResourceLocation.class,
                    boolean.class,
                    int.class
                },
                player,
                selectedIds,
                targetRecipeId,
                useNetwork,
                requestedCount);
    }

    /**
     * Asks the core how many can be crafted; any failure shows up only in the log.
     */
    public static void handleMaxCraftableRequest(
            ServerPlayer player,
            ResourceLocation recipeId,
            boolean useNetwork) {
        invoke(
                "handleMaxCraftableRequest",
                new Class<?>[] { ServerPlayer.class, ResourceLocation.class, boolean.class },
                player,
                recipeId,
                useNetwork);
    }
}
