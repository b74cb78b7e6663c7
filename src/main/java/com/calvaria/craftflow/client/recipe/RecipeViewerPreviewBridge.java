/*
 * Chooses between the recipe viewer adapters at run time and asks each one in turn to draw a
 * recipe preview. discoverRenderers runs once during class initialization and keeps the static
 * render method of each adapter whose viewer mod is loaded, JEI first, then EMI. render invokes
 * them in that order and stops at the first one that returns true.
 */
package com.calvaria.craftflow.client.recipe;

import com.calvaria.craftflow.CraftFlow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;

public final class RecipeViewerPreviewBridge {
    /**
     * Fixed at class initialization; adapters for mods that are not loaded are never resolved.
     */
    private static final List<Method> RENDERERS = discoverRenderers();

    private RecipeViewerPreviewBridge() {}

    public static boolean render(ResourceLocation id, Component title, GuiGraphics g, Font font, int sw, int sh, int mx, int my) {
        // Reflection wraps exceptions thrown inside an adapter in InvocationTargetException, so a
        // failing adapter is logged at debug level and the next one is tried.
        for (Method renderer : RENDERERS) { try { if (Boolean.TRUE.equals(renderer.invoke(null, id, title, g, font, sw, sh, mx, my))) return true; } catch (ReflectiveOperationException | LinkageError e) { CraftFlow.LOGGER.debug("Recipe viewer preview unavailable: {}", renderer, e); } }
        return false;
    }

    private static List<Method> discoverRenderers() {
        ArrayList<Method> methods = new ArrayList<>(2);
        add(methods, "jei", "com.calvaria.craftflow.client.recipe.JeiRecipePreviewAdapter");
        add(methods, "emi", "com.calvaria.craftflow.client.recipe.EmiRecipePreviewAdapter");
        return List.copyOf(methods);
    }

    private static void add(List<Method> methods, String modId, String className) {
        if (!ModList.get().isLoaded(modId)) return;
        try {
            // Passing false avoids running the adapter's static initializer until the first
            // invoke, and if the class or method cannot be resolved the adapter is silently
            // skipped.
            Class<?> adapter = Class.forName(className, false, RecipeViewerPreviewBridge.class.getClassLoader());
            methods.add(adapter.getMethod("render", ResourceLocation.class, Component.class, GuiGraphics.class,
                    Font.class, int.class, int.class, int.class, int.class));
        } catch (ReflectiveOperationException | LinkageError ignored) {}
    }
}
