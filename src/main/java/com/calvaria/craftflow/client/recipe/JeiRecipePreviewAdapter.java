/*
 * Draws a floating preview of one recipe through JEI's layout system. render first finds the
 * recipe in the vanilla recipe manager of the current client level, then asks JEI's recipe manager
 * to build a drawable layout for it. prepare selects the category, createLayout builds the layout,
 * and renderLayout positions and draws it inside a popover. Prepared layouts are cached per id,
 * and the cache is cleared whenever either manager instance changes.
 */
package com.calvaria.craftflow.client.recipe;

import com.calvaria.craftflow.client.ModernJeiRenderer;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.common.Internal;
import mezz.jei.library.focus.FocusGroup;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

public final class JeiRecipePreviewAdapter {
    /**
     * Holds an empty Optional when no category or layout could be made, so the search is not
     * repeated for that id.
     */
    private static final Map<ResourceLocation, Optional<Prepared>> CACHE = new HashMap<>();
    private static IRecipeManager cachedJeiManager;
    private static RecipeManager cachedVanillaManager;

    private JeiRecipePreviewAdapter() {}

    public static boolean render(ResourceLocation id, Component title, GuiGraphics g, Font font, int sw, int sh, int mx, int my) {
        Minecraft minecraft = Minecraft.m_91087_();
        // When f_91073_ is null there is no recipe manager to query, so the preview is refused
        // before JEI is touched.
        if (minecraft.f_91073_ == null) return false;
        RecipeManager vanilla = minecraft.f_91073_.m_7465_();
        Recipe<?> recipe = vanilla.m_44043_(id).orElse(null);
        if (recipe == null) return false;

        IRecipeManager manager;
        try { manager = Internal.getJeiRuntime().getRecipeManager(); }
        catch (RuntimeException | LinkageError e) { return false; }
        // Either manager being swapped can make cached categories or layouts point at stale data,
        // so both are checked by identity.
        if (manager != cachedJeiManager || vanilla != cachedVanillaManager) {
            CACHE.clear(); cachedJeiManager = manager; cachedVanillaManager = vanilla;
        }
        // The recipe found in this call is captured by the lambda, but it is only used when the id
        // has no cache entry yet.
        Prepared prepared = CACHE.computeIfAbsent(id, unused -> prepare(manager, recipe, id)).orElse(null);
        return prepared != null && renderLayout(prepared, title, g, font, sw, sh, mx, my);
    }

    private static Optional<Prepared> prepare(IRecipeManager manager, Recipe<?> recipe, ResourceLocation recipeId) {
        // Hidden categories are included, and the first category whose recipe class accepts the
        // recipe and that passes handles is used.
        Optional<IRecipeCategory<?>> category = manager.createRecipeCategoryLookup().includeHidden().get()
                .filter(c -> c.getRecipeType().getRecipeClass().isInstance(recipe))
                .filter(c -> handles(c,recipe,recipeId)).findFirst();
        return category.flatMap(c -> createLayout(manager, c, recipe));
    }

    private static boolean handles(IRecipeCategory c, Recipe<?> r, ResourceLocation id) {
        // A category that reports a different registry name for the recipe does not own it.
        try {
            ResourceLocation name = c.getRegistryName(r);
            // A null registry name is accepted, and any exception from the category counts as not
            // handled.
            return (name == null || name.equals(id)) && c.isHandled(r);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
    @SuppressWarnings({"rawtypes","unchecked"})
    private static Optional<Prepared> createLayout(IRecipeManager manager, IRecipeCategory<?> category, Recipe<?> recipe) {
        // Raw casts are needed because the category and recipe have unrelated wildcard types; the
        // empty focus group builds the layout with no item focus.
        return manager.createRecipeLayoutDrawable((IRecipeCategory)category, (Recipe)recipe, FocusGroup.EMPTY)
                .map(layout -> new Prepared(category, (IRecipeLayoutDrawable<?>) layout));
    }

    @SuppressWarnings({"rawtypes","unchecked"})
    private static boolean renderLayout(Prepared prepared, Component title, GuiGraphics g, Font font, int sw, int sh, int mx, int my) {
        IRecipeCategory category = prepared.category; IRecipeLayoutDrawable layout = prepared.layout;
        // Sizing follows the category's own width and height, clamped to at least 1, with the same
        // 9-pixel margins and 27-pixel title band as the popup frame.
        int w0 = Math.max(1, category.getWidth()), h0 = Math.max(1, category.getHeight());
        int w = Math.max(w0 + 18, font.m_92852_(title) + 18);
        int h = 27 + h0 + 9;
        int x = popupX(mx, w, sw), y = popupY(my, h, sh);
        g.m_280168_().m_85836_(); try { g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        ModernJeiRenderer.recipePopover(g, x, y, w, h, 1f);
        g.m_280614_(font, title, x + 9, y + 8, 0xFFBFEAEC, false);
        // Unlike a pose translation, the layout receives absolute screen coordinates, so the raw
        // mouse position is passed to drawing below.
        layout.setPosition(x + (w - w0) / 2, y + 27);
        long t = System.currentTimeMillis();
        // Ticks the layout at most once every 50 ms per prepared entry; lastTick starts at 0, so
        // the first draw always ticks, and at 16 ms per frame later ticks land about every fourth
        // frame.
        if (t - prepared.lastTick >= 50L) { layout.tick(); prepared.lastTick = t; }
        // Overlays are drawn after the recipe so they appear on top of it.
        layout.drawRecipe(g, mx, my); layout.drawOverlays(g, mx, my);
        } finally { g.m_280168_().m_85849_(); } return true;
    }

    private static int popupX(int mouseX, int w, int sw) { int x=mouseX+14; if(x+w>sw-4)x=mouseX-w-14; return Math.max(4,x); }
    private static int popupY(int mouseY, int h, int sh) { return Math.max(4,Math.min(mouseY+10,sh-h-4)); }

    private static final class Prepared {
        private final IRecipeCategory<?> category; private final IRecipeLayoutDrawable<?> layout; private long lastTick;
        private Prepared(IRecipeCategory<?> category, IRecipeLayoutDrawable<?> layout) { this.category=category; this.layout=layout; }
    }
}
