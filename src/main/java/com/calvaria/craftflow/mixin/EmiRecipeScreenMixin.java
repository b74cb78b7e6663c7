/*
 * Adds a blue "+" button to each recipe on EMI's recipe screen that resolves to a craftable recipe
 * id, and handles clicks on those buttons. After each render, every recipe group on the current
 * page is resolved to an id, with results cached for one second per recipe instance. A free spot
 * is then found among the group's right-side widgets, the button is drawn there, and its bounds
 * and click action are registered in BlueButtonPositions. The click hook hit-tests those
 * registered bounds, so it relies on the render pass having run first. Resolution tries
 * mod-specific integrations in a fixed order and falls back to a lookup in the level's recipe
 * manager.
 */
package com.calvaria.craftflow.mixin;

import com.calvaria.craftflow.client.BlueButtonPositions;
import com.calvaria.craftflow.client.TouhouMaidAltarRecipeIds;
import com.calvaria.craftflow.client.WishingFountainRecipeIds;
import com.calvaria.craftflow.client.gui.CraftQuantityScreen;
import com.calvaria.craftflow.config.CraftFlowConfig;
import com.calvaria.craftflow.server.ApotheosisGemCuttingIntegration;
import com.calvaria.craftflow.server.FarmingForBlockheadsIntegration;
import com.calvaria.craftflow.server.ForgeRitualIntegration;
import com.calvaria.craftflow.server.SpecialRecipePluginRegistry;
import com.calvaria.craftflow.server.TerraCurioIntegration;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.Widget;
import dev.emi.emi.screen.RecipeScreen;
import dev.emi.emi.screen.WidgetGroup;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.blay09.mods.farmingforblockheads.api.IMarketEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draws a "+" button next to each recipe in EMI's RecipeScreen that resolves to a craftable target.
 */
@Mixin(value = RecipeScreen.class, remap = false)
public abstract class EmiRecipeScreenMixin {

    /**
     * Button size, used by the hover test, placement, overlap checks and the fallback clamp.
     */
    @Unique private static final int BTN_W = 13, BTN_H = 13;

    /**
     * Shadowed screen state: the page's recipe groups, and the screen's left x and background
     * width, which together bound the right edge for fallback placement.
     */
    @Shadow private List<WidgetGroup> currentPage;
    @Shadow int backgroundWidth;
    @Shadow int x;

    @Inject(method = "m_88315_", at = @At("TAIL"))
    private void craftflow$draw(GuiGraphics gg, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // Registered buttons are rebuilt every frame, and clearing happens before the early
        // return, so buttons from an earlier page or frame never stay clickable.
        BlueButtonPositions.clear();
        Minecraft mc = Minecraft.m_91087_();
        // Resolution queries the level's recipe manager, so nothing is drawn without a loaded
        // level.
        if (mc.f_91073_ == null || currentPage == null) return;

        for (WidgetGroup group : currentPage) {
            if (group == null || group.recipe == null) continue;
            final ResourceLocation recipeId = craftflow$cachedTarget(group.recipe, mc);
            // A null target means the recipe has no craftable id, so it gets no button.
            if (recipeId == null) continue;

            // Place button in a free slot among the right-side widgets, or right of them
            int[] pos = craftflow$findButtonPosition(group);
            int bx = pos[0];
            int by = pos[1];
            // Half-open ranges: with bx = 100, mouseX 112 is inside and 113 is outside.
            boolean hover = mouseX >= bx && mouseX < bx + BTN_W && mouseY >= by && mouseY < by + BTN_H;
            // Outer 13x13 fill forms the border, and the inner fill is inset by 1 on each side;
            // both get brighter colours while hovered.
            gg.m_280509_(bx,           by,           bx + BTN_W,   by + BTN_H,   hover ? 0xff409cff : 0xff0a84ff);
            gg.m_280509_(bx + 1,       by + 1,       bx + BTN_W-1, by + BTN_H-1, hover ? 0xff1b7fce : 0xff075a9d);
            gg.m_280137_(mc.f_91062_, "+", bx + 6, by + 2, 0xffffffff);

            // The lambda captures recipeId. On click it refreshes the cached storage state,
            // chooses remote-storage crafting from it, then opens the quantity screen with the
            // client's current screen field and the wireless flag.
            BlueButtonPositions.add(bx, by, BTN_W, BTN_H, () -> {
                Minecraft client = Minecraft.m_91087_();
                BlueButtonPositions.updateCache(client);
                boolean rsCraft = BlueButtonPositions.shouldUseRemoteStorage();
                CraftQuantityScreen.open(recipeId, client.f_91080_, rsCraft, BlueButtonPositions.hasWirelessCached());
            }, 0xff2c2c2e, 0xff3a3a3c);
        }
    }

    // ── Target resolution cached per recipe instance (1s TTL) ────────────────

    @Unique private static final Map<EmiRecipe, ResourceLocation> TARGET_CACHE = new WeakHashMap<>();
    /**
     * Weak keys let entries vanish once EMI drops the recipe instance. Null results are stored
     * too, so recipes with no target are not re-resolved every frame.
     */
    @Unique private static final Map<EmiRecipe, Long> TARGET_CACHE_EXPIRY = new WeakHashMap<>();
    /**
     * One second in nanoseconds.
     */
    @Unique private static final long CACHE_TTL_NS = 1_000_000_000L;

    @Nullable @Unique private static ResourceLocation craftflow$cachedTarget(EmiRecipe recipe, Minecraft mc) {
        // Both maps are read and written under the TARGET_CACHE lock so they stay paired.
        synchronized (TARGET_CACHE) {
            long now = System.nanoTime();
            Long exp = TARGET_CACHE_EXPIRY.get(recipe);
            // The expiry map alone decides a hit, so a cached null is returned as a hit. Example:
            // resolved at time t, a frame at t+0.5s reuses it and one at t+1s resolves again.
            if (exp != null && now < exp) {
                return TARGET_CACHE.get(recipe);
            }
            ResourceLocation result = craftflow$resolveTarget(recipe, mc);
            TARGET_CACHE.put(recipe, result);
            TARGET_CACHE_EXPIRY.put(recipe, now + CACHE_TTL_NS);
            return result;
        }
    }

    /** Finds the first free slot among the right-side widget columns and rows, else a spot right of them. */
    @Unique
    private int[] craftflow$findButtonPosition(WidgetGroup group) {
        // Collects widgets at or past the group's width, i.e. drawn right of the recipe body.
        // Columns are sorted ascending and rows descending, so bottom rows are tried first.
        TreeSet<Integer> colXs = new TreeSet<>();
        TreeSet<Integer> rowYs = new TreeSet<>(Comparator.reverseOrder());
        for (Widget w : group.widgets) {
            Bounds wb = w.getBounds();
            if (wb.x() >= group.getWidth()) {
                colXs.add(wb.x());
                rowYs.add(wb.y());
            }
        }

        // Scan right-side columns left to right, rows bottom to top
        for (int gx : colXs) {
            for (int gy : rowYs) {
                // Candidates are corners where a right-side column meets a row. Example: widgets
                // at (120,0), (120,18) and (140,0) are all occupied in column 120, so (140,18) is
                // chosen.
                if (!craftflow$occupied(group, gx, gy)) {
                    // Group-relative offsets become screen coordinates.
                    return new int[]{ group.x() + gx, group.y() + gy };
                }
            }
        }

        // Fallback: position to the right of rightmost item
        int rightEdge = colXs.isEmpty() ? group.getWidth() + 5 : colXs.last() + 14;
        // rowYs.first() is the largest y because of the reversed order. Without right-side
        // widgets, the button is bottom-aligned to the group and clamped to 0.
        int topY = rowYs.isEmpty() ? Math.max(0, group.getHeight() - BTN_H) : rowYs.first();
        int buttonX = group.x() + rightEdge;
        // Example: x = 50 and backgroundWidth = 176 give maxX = 223, so a button at 215 (right
        // edge 228) is pulled back to 210.
        int maxX = x + backgroundWidth - 3;
        // The clamp applies only when the group has no right-side widgets, so a button past
        // right-side widgets is never pulled back over them.
        if (buttonX + BTN_W > maxX && !craftflow$hasRightSideWidgets(group)) {
            buttonX = maxX - BTN_W;
        }
        return new int[]{ buttonX, group.y() + topY };
    }

    @Unique
    private static boolean craftflow$occupied(WidgetGroup group, int gx, int gy) {
        for (Widget w : group.widgets) {
            Bounds b = w.getBounds();
            // Axis-aligned overlap with strict bounds, so a widget that only touches an edge does
            // not block the slot. All widgets are checked, not only right-side ones.
            if (gx < b.x() + b.width() && gx + BTN_W > b.x()
                    && gy < b.y() + b.height() && gy + BTN_H > b.y()) {
                return true;
            }
        }
        return false;
    }

    @Unique
    private static boolean craftflow$hasRightSideWidgets(WidgetGroup group) {
        for (Widget w : group.widgets) {
            if (w.getBounds().x() >= group.getWidth()) return true;
        }
        return false;
    }

    // ── Recipe ID resolution ──────────────────────────────────────────────────

    @Nullable @Unique private static ResourceLocation craftflow$resolveTarget(EmiRecipe recipe, Minecraft mc) {
        // Non-null only for JEI-wrapped recipes, so most integration branches below are skipped
        // for native EMI recipes.
        Object backing = craftflow$jemiField(recipe, "recipe");

        // The first branch that yields an id wins. Reflection failures here are swallowed and
        // resolution falls through.
        if (ModList.get().isLoaded("farmingforblockheads")
                && recipe.getClass().getName().equals("net.blay09.mods.farmingforblockheads.compat.emi.MarketEmiRecipe")) {
            try {
                Object uuid = recipe.getClass().getMethod("getUuid").invoke(recipe);
                if (uuid instanceof UUID u) return FarmingForBlockheadsIntegration.id(u);
            } catch (Throwable ignored) {}
        }

        if (backing != null && (ModList.get().isLoaded("terra_curio") || ModList.get().isLoaded("confluence"))
                && CraftFlowConfig.isEnabled("TerraCurioIntegration")
                && backing instanceof Recipe<?> rBacking
                && TerraCurioIntegration.isWorkshopRecipe(rBacking)) {
            return rBacking.m_6423_();
        }

        if (backing != null) {
            try {
                // The gem lookup runs before the config check, so its failures are swallowed even
                // when the integration is disabled.
                ResourceLocation gemId = ModList.get().isLoaded("apotheosis")
                        ? ApotheosisGemCuttingIntegration.getJeiRecipeId(backing)
                        : null;
                if (gemId != null && CraftFlowConfig.isEnabled("ApotheosisGemCuttingIntegration")) return gemId;
            } catch (Throwable ignored) {}
        }

        if (backing != null
                && ModList.get().isLoaded("touhou_little_maid")
                && TouhouMaidAltarRecipeIds.isWrapper(backing)
                && CraftFlowConfig.isEnabled("TouhouMaidAltarIntegration")) {
            ResourceLocation maidId = TouhouMaidAltarRecipeIds.get(backing);
            if (maidId != null) return maidId;
        }

        if (backing != null
                && ModList.get().isLoaded("wishing_fountain")
                && WishingFountainRecipeIds.isWrapper(backing)
                && CraftFlowConfig.isEnabled("WishingFountainIntegration")) {
            ResourceLocation fountainId = WishingFountainRecipeIds.resolve(backing, mc);
            if (fountainId != null) return fountainId;
        }

        if (backing != null && ModList.get().isLoaded("forbidden_arcanus") && CraftFlowConfig.isEnabled("ForgeRitualIntegration")) {
            try {
                ResourceLocation id = ForgeRitualIntegration.getRitualId(backing, mc.f_91073_);
                if (id != null) return id;
            } catch (Throwable ignored) {}
        }

        if (backing != null && ModList.get().isLoaded("farmingforblockheads") && CraftFlowConfig.isEnabled("FarmingForBlockheadsIntegration")) {
            try {
                if (backing instanceof IMarketEntry e) {
                    return FarmingForBlockheadsIntegration.id(e);
                }
            } catch (Throwable ignored) {}
        }

        // Fallback chain: EMI's backing recipe, then the wrapped object if it is a Recipe, then a
        // lookup of JEI's original id, then a lookup of EMI's own id.
        Recipe<?> resolved = null;
        try { resolved = recipe.getBackingRecipe(); } catch (Throwable ignored) {}
        if (resolved == null && backing instanceof Recipe<?> rr) resolved = rr;
        ResourceLocation jemiId = craftflow$jemiId(recipe);
        if (resolved == null && jemiId != null) {
            resolved = mc.f_91073_.m_7465_().m_44043_(jemiId).orElse(null);
        }
        if (resolved == null && recipe.getId() != null) {
            resolved = mc.f_91073_.m_7465_().m_44043_(recipe.getId()).orElse(null);
        }
        if (resolved == null) return null;

        try {
            // Only crafting recipes, or those the special-recipe registry accepts, get a button;
            // an exception counts as not craftable.
            if (!(resolved instanceof CraftingRecipe) && !SpecialRecipePluginRegistry.isSpecial(resolved, mc.f_91073_)) {
                return null;
            }
        } catch (Throwable ignored) {
            return null;
        }
        return resolved.m_6423_();
    }

    @Nullable
    @Unique
    private static ResourceLocation craftflow$jemiId(EmiRecipe recipe) {
        Object id = craftflow$jemiField(recipe, "originalId");
        return id instanceof ResourceLocation rl ? rl : null;
    }

    @Nullable
    @Unique
    private static Object craftflow$jemiField(EmiRecipe recipe, String name) {
        // Exact class-name match, then a public-field read, so any other class or any reflection
        // failure yields null.
        if (!recipe.getClass().getName().equals("dev.emi.emi.jemi.JemiRecipe")) return null;
        try {
            return recipe.getClass().getField(name).get(recipe);
        } catch (Throwable ignored) {}
        return null;
    }

    // ── Mouse click ───────────────────────────────────────────────────────────

    @Inject(method = "m_6375_", at = @At("HEAD"), cancellable = true)
    private void craftflow$click(double mx, double my, int btn, CallbackInfoReturnable<Boolean> cir) {
        // Only the left button is handled; other buttons pass through to EMI.
        if (btn != 0) return;
        int idx = BlueButtonPositions.hitTestIndex(mx, my);
        if (idx >= 0) {
            BlueButtonPositions.triggerClick(idx);
            // Setting the return value cancels EMI's own click handling for a click that hit a
            // button.
            cir.setReturnValue(true);
        }
    }
}
