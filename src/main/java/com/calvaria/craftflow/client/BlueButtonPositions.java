package com.calvaria.craftflow.client;

import com.calvaria.craftflow.server.WirelessTerminalHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/**
 * Holds the positions of "蓝色按钮" (recipe buttons) registered each frame
 * during screen rendering, with their click handlers and colors, for mouse hit-testing.
 * Also caches storage terminal detection for the current menu.
 */
public class BlueButtonPositions {
    // Each entry: int[]{screenX, screenY, width, height}
    private static final List<int[]> POSITIONS = new ArrayList<>();
    // Click handlers corresponding to each position
    private static final List<Runnable> HANDLERS = new ArrayList<>();
    // Button colors: int[]{outer, inner}
    private static final List<int[]> COLORS = new ArrayList<>();
    // Cached RS terminal detection (avoids per-frame reflection)
    private static boolean cachedIsRsGrid = false;
    private static boolean cachedHasWirelessTerminal = false;
    /**
     * In nanoseconds, which matches System.nanoTime below; 1,000,000,000 ns is one second.
     */
    private static final long CACHE_CHECK_INTERVAL = 1000000000L; // 1 second
    private static long lastCacheCheck = 0;
    // Cache validation: track last check conditions to minimize expensive checks
    private static Object lastPlayer = null;
    private static Object lastMenu = null;

    public static boolean isRsGridCached() {
        return cachedIsRsGrid;
    }

    public static boolean hasWirelessCached() {
        return cachedHasWirelessTerminal;
    }

    /**
     * True for an RS grid or a wireless terminal, and also when Beyond Dimensions is present
     * without Refined Storage, even if no terminal is detected.
     */
    public static boolean shouldUseRemoteStorage() {
        if (cachedHasWirelessTerminal || cachedIsRsGrid) return true;
        try {
            return !ModList.get().isLoaded("refinedstorage")
                    && ModList.get().isLoaded("beyonddimensions");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Update the storage-related cache flags for the current menu.
     * isRsGrid: the open menu is an RS grid, a Tom's Storage terminal or a
     *           Beyond Dimensions terminal
     * hasWirelessTerminal: the player carries a wireless terminal
     *
     * The checks are only redone when the player or menu changed, or after one second.
     */
    public static void updateCache(Minecraft mc) {
        // Fast path: return cached result if conditions haven't changed
        LocalPlayer player = mc.player;
        AbstractContainerMenu menu = mc.player != null ? mc.player.containerMenu : null;
        long now = System.nanoTime();

        // Compared by reference identity; a new player or menu object forces a recheck even inside
        // the one-second window.
        boolean conditionsChanged = (player != lastPlayer) || (menu != lastMenu);
        if (!conditionsChanged && now - lastCacheCheck < CACHE_CHECK_INTERVAL) {
            return; // Cache still valid, skip expensive checks
        }

        // Conditions changed or cache expired: perform full check
        lastPlayer = player;
        lastMenu = menu;
        lastCacheCheck = now;

        // Both flags reset before detection so that a null player, a null menu or a failed check
        // leaves them false.
        cachedIsRsGrid = false;
        cachedHasWirelessTerminal = false;

        if (player == null) return;

        // ── Wireless terminal detection ──────────────────────────────────────
        try {
            cachedHasWirelessTerminal = WirelessTerminalHelper.hasWirelessTerminal(mc.player);
        } catch (Throwable ignored) {
            // Fallback when the helper throws: scan the player's equipment slots by class name for
            // a Tom's Storage wireless terminal, without linking to that mod.
            boolean foundTerminal = false;
            for (ItemStack stack : mc.player.getAllSlots()) {
                String itemClassName = stack.getItem().getClass().getName();
                if (itemClassName.startsWith("com.tom.storagemod.item.") && itemClassName.contains("WirelessTerminal")) {
                    foundTerminal = true;
                    break;
                }
            }
            if (foundTerminal) {
                cachedHasWirelessTerminal = true;
            }
        }

        // ── RS grid screen detection ─────────────────────────────────────────
        if (menu == null) return;

        // Walk class hierarchy for specific RS / TomsStorage / Beyond Dimensions terminal menus.
        Class<?> clazz = menu.getClass();
        // Walks superclasses so that subclasses of the listed terminal menus also match.
        while (clazz != null) {
            String name = clazz.getName();
            if (name.equals("com.refinedmods.refinedstorage.container.GridContainerMenu")
                    || name.equals("com.tom.storagemod.gui.StorageTerminalMenu")
                    || (name.contains("beyonddimensions") && name.contains("Terminal"))) {
                cachedIsRsGrid = true;
                return;
            }
            clazz = clazz.getSuperclass();
        }
    }

    /**
     * Clears buttons only; the terminal detection cache is left as is. The three lists are cleared
     * together so indexes stay aligned.
     */
    public static void clear() {
        POSITIONS.clear();
        HANDLERS.clear();
        COLORS.clear();
    }

    /**
     * Invalidate RS cache (call when menu changes or on manual refresh).
     * Also resets all cache validation state.
     */
    public static void invalidateCache() {
        lastPlayer = null;
        lastMenu = null;
        lastCacheCheck = 0;
        // Clear result flags to force fresh detection on next updateCache() call
        cachedIsRsGrid = false;
        cachedHasWirelessTerminal = false;
    }

    /**
     * Register a button position and its click handler.
     */
    public static void add(int x, int y, int w, int h, Runnable handler, int colorOuter, int colorInner) {
        // POSITIONS, HANDLERS and COLORS share an index; entries are always appended to all three
        // together.
        POSITIONS.add(new int[]{x, y, w, h});
        HANDLERS.add(handler);
        COLORS.add(new int[]{colorOuter, colorInner});
    }

    /**
     * Get all registered positions.
     */
    public static List<int[]> getAll() {
        // Returns the live list, not a copy; it changes when add or clear is called.
        return POSITIONS;
    }

    public static List<int[]> getColors() {
        return COLORS;
    }

    /**
     * Hit-test: find the index of the button whose bounds contain (mx, my).
     * Returns -1 if no button was hit. Reverse scan (last-registered wins on overlap);
     * buttons without a click handler are skipped.
     */
    public static int hitTestIndex(double mx, double my) {
        for (int i = POSITIONS.size() - 1; i >= 0; i--) {
            int[] pos = POSITIONS.get(i);
            // Bounds are half-open: x through x + w - 1. For example, a button at x=10 with w=20
            // covers 10 up to 29.999.
            if (mx >= pos[0] && mx < pos[0] + pos[2] && my >= pos[1] && my < pos[1] + pos[3]) {
                if (HANDLERS.get(i) == null) continue;
                return i;
            }
        }
        return -1;
    }

    /**
     * Hit-test: find the button whose bounds contain (mx, my).
     * Returns {x, y, w, h} of the hit button, or null if no hit.
     */
    public static int[] hitTest(double mx, double my) {
        // Unlike hitTestIndex, buttons without a handler are still returned here.
        for (int i = POSITIONS.size() - 1; i >= 0; i--) {
            int[] pos = POSITIONS.get(i);
            if (mx >= pos[0] && mx < pos[0] + pos[2] && my >= pos[1] && my < pos[1] + pos[3]) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Trigger the click handler for the button at the given index.
     */
    public static void triggerClick(int index) {
        if (index >= 0 && index < HANDLERS.size() && HANDLERS.get(index) != null) {
            HANDLERS.get(index).run();
        }
    }

}
