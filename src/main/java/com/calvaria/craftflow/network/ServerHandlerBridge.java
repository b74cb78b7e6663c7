/*
 * Routes server-side crafting requests to static methods of a handler class that it looks up by
 * name at call time, so this class holds no compile-time reference to that handler. Each public
 * method names a target method and its exact parameter types, then forwards its arguments to
 * invoke. invoke resolves the method through a public method handle and calls it. Any failure is
 * logged and swallowed, so callers get no signal that the call did not happen.
 */
package com.calvaria.craftflow.network;

import com.calvaria.craftflow.CraftFlow;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class ServerHandlerBridge {
    /**
     * Holds only static methods and is never instantiated.
     */
    private ServerHandlerBridge() {}

    /**
     * Looks the class up on every call, initializing it if needed, through the loader that loaded
     * this bridge.
     */
    private static Class<?> handler() throws ClassNotFoundException {
        return Class.forName("com.calvaria.craftflow.server.ServerPseudoCraftHandler", true,
                ServerHandlerBridge.class.getClassLoader());
    }

    public static void capture(ServerPlayer player) {
        invoke("captureCraftingNetwork", new Class<?>[]{ServerPlayer.class}, player);
    }

    public static void preview(ServerPlayer player, ResourceLocation target, boolean rsCraft, int requestedCount) {
        // boolean.class and int.class must match the handler's primitive parameters;
        // invokeWithArguments unboxes the boxed arguments to fit them.
        invoke("handlePreviewRequest", new Class<?>[]{ServerPlayer.class, ResourceLocation.class, boolean.class, int.class},
                player, target, rsCraft, requestedCount);
    }

    public static void maxCraftable(ServerPlayer player, ResourceLocation target, boolean rsCraft) {
        invoke("handleMaxCraftableRequest", new Class<?>[]{ServerPlayer.class, ResourceLocation.class, boolean.class},
                player, target, rsCraft);
    }

    public static void previewSelections(ServerPlayer player, List<ResourceLocation> selectedRecipeIds,
            ResourceLocation targetRecipeId, boolean rsCraft, int requestedCount) {
        invoke("handlePreviewRequestWithSelections", new Class<?>[]{
                ServerPlayer.class, List.class, ResourceLocation.class, boolean.class, int.class
        }, player, selectedRecipeIds, targetRecipeId, rsCraft, requestedCount);
    }

    public static void execute(ServerPlayer player, List<ResourceLocation> recipes, List<Integer> repeatCounts,
                               boolean rsCraft, List<Integer> spiritStepIndices, List<Integer> selectedPathIndices,
                               boolean outputToRs, int requestedCount) {
        // The listed types must stay in the same order as the arguments and as the handler's
        // parameters, or findStatic fails and the call only produces a log entry.
        invoke("execute", new Class<?>[]{
                ServerPlayer.class, List.class, List.class, boolean.class,
                List.class, List.class, boolean.class, int.class
        }, player, recipes, repeatCounts, rsCraft, spiritStepIndices, selectedPathIndices, outputToRs, requestedCount);
    }

    private static void invoke(String method, Class<?>[] types, Object... args) {
        try {
            // Every target must return void; a method with any other return type is not found.
            MethodType type = MethodType.methodType(void.class, types);
            // A public lookup finds only public static methods of a public class.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle handle = lookup.findStatic(handler(), method, type);
            handle.invokeWithArguments(args);
        } catch (Throwable error) {
            CraftFlow.LOGGER.error("[CraftFlow] server recipe handler invocation failed: {}", method, error);
        }
    }
}
