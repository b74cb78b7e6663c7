/*
 * Draws a floating preview of one EMI recipe near the mouse and reports whether it managed to.
 * render fetches EMI's recipe manager, builds the recipe's widgets once per id through prepare,
 * and hands the cached result to draw, which lays out a titled popover and paints each widget in a
 * translated pose. The static cache is tied to one manager instance and is dropped when EMI hands
 * back a different one.
 */
package com.calvaria.craftflow.client.recipe;

import com.calvaria.craftflow.client.ModernJeiRenderer;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeManager;
import dev.emi.emi.api.widget.Widget;
import dev.emi.emi.screen.WidgetGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class EmiRecipePreviewAdapter {
    /**
     * Stores an empty Optional for ids that are missing or whose widgets failed to build, so those
     * ids are not retried until the cache is cleared.
     */
    private static final Map<ResourceLocation, Optional<Prepared>> CACHE = new HashMap<>();
    private static EmiRecipeManager cachedManager;

    private EmiRecipePreviewAdapter() {}

    public static boolean render(ResourceLocation id, Component title, GuiGraphics g, Font font, int sw, int sh, int mx, int my) {
        EmiRecipeManager manager;
        try { manager = EmiApi.getRecipeManager(); }
        catch (RuntimeException | LinkageError e) { return false; }
        // The manager is compared by identity, so any new instance from EMI empties the cache.
        if (manager != cachedManager) { CACHE.clear(); cachedManager = manager; }
        // A null prepared value means EMI cannot show this id, and the false result lets the
        // caller try another viewer.
        Prepared prepared = CACHE.computeIfAbsent(id, unused -> prepare(manager, id)).orElse(null);
        if (prepared == null) return false;
        draw(prepared, title, g, font, sw, sh, mx, my);
        return true;
    }

    private static Optional<Prepared> prepare(EmiRecipeManager manager, ResourceLocation id) {
        EmiRecipe recipe = manager.getRecipe(id);
        if (recipe == null) return Optional.empty();
        // Sizes are clamped to at least 1 so the widget group and popup never get a zero or
        // negative extent.
        int width = Math.max(1, recipe.getDisplayWidth());
        int height = Math.max(1, recipe.getDisplayHeight());
        WidgetGroup widgets = new WidgetGroup(recipe, 0, 0, width, height);
        try {
            // If the recipe throws while adding widgets, the id is cached as unusable rather than
            // drawn half-built.
            recipe.addWidgets(widgets);
        } catch (RuntimeException | LinkageError e) {
            return Optional.empty();
        }
        return Optional.of(new Prepared(width, height, widgets));
    }

    private static void draw(Prepared r, Component title, GuiGraphics g, Font font, int sw, int sh, int mx, int my) {
        // Leaves 9 pixels on each side; for example a 100-wide recipe and a title measured at 60
        // give w = 118, and the recipe is then centred with cx = x + 9.
        int w = Math.max(r.width + 18, font.m_92852_(title) + 18);
        int h = 27 + r.height + 9;
        int x = popupX(mx, w, sw), y = popupY(my, h, sh);

        g.m_280168_().m_85836_();
        // Pushes the popup to z 400 so it draws above items and tooltips already on screen.
        // The pose is popped in finally, so a widget that throws leaves no translation behind.
        try {
            g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
            ModernJeiRenderer.recipePopover(g, x, y, w, h, 1f);
            g.m_280614_(font, title, x + 9, y + 8, 0xFFBFEAEC, false);
            int cx = x + (w - r.width) / 2, cy = y + 27;
            g.m_280168_().m_252880_(cx, cy, 0.0F);
            // Widgets were built with their origin at 0,0, so the mouse is shifted by the same
            // offset as the pose to keep hover checks lined up.
            int localMx = mx - cx, localMy = my - cy;
            float partial = Minecraft.m_91087_().m_91296_();
            for (Widget widget : r.widgets.widgets) ((Renderable) widget).m_88315_(g, localMx, localMy, partial);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Places the popup 14 pixels right of the mouse, or flips it left when it would pass the
     * 4-pixel right margin; with mouseX 300, w 120 and sw 400, 314 + 120 exceeds 396, so x becomes
     * 166.
     */
    private static int popupX(int mouseX, int w, int sw) { int x=mouseX+14; if(x+w>sw-4)x=mouseX-w-14; return Math.max(4,x); }
    /**
     * Starts 10 pixels below the mouse, then clamps into the 4-pixel margins; with mouseY 200, h
     * 100 and sh 240, the result is min(210, 136) = 136.
     */
    private static int popupY(int mouseY, int h, int sh) { return Math.max(4,Math.min(mouseY+10,sh-h-4)); }

    private record Prepared(int width, int height, WidgetGroup widgets) {}
}
