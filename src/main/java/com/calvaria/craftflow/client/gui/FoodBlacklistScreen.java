/*
 * Lets the player toggle which foods from FoodBlacklistCache are excluded, shown 45 per page in a
 * 9 by 5 grid. The constructor resolves the cached ids to items once, dropping ids with no
 * registered item, and takes the blacklist set that clicks then edit. Layout is computed at init.
 * Rendering and mouse clicks both shift it down by the same offset, computed from openedAt, so hit
 * areas follow the slide-in animation. Save writes the set to the cache and sends a copy to the
 * server; cancel, Escape and close return to the parent without either step.
 */
package com.calvaria.craftflow.client.gui;

import com.calvaria.craftflow.client.FoodBlacklistCache;
import com.calvaria.craftflow.client.ModernJeiRenderer;
import com.calvaria.craftflow.network.FoodBlacklistPayload;
import com.calvaria.craftflow.network.PseudoCraftNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/** 食物黑名单 GUI：themed 面板 + 9×5 网格。点击切换，带红色遮罩和 ✗ 的为已排除 */
public final class FoodBlacklistScreen extends Screen {
    /**
     * ITEMS_PER_PAGE is 45. PAD_TOP leaves room for the title and hint above the grid, and PAD_BOT
     * leaves room for the help line and buttons below it.
     */
    private static final int COLS = 9, ROWS = 5, SLOT_SIZE = 20, ITEMS_PER_PAGE = COLS * ROWS;
    private static final int PAD_X = 16, PAD_TOP = 52, PAD_BOT = 48;
    private static final int BTN_H = 20;

    private final Screen parent;
    private final List<Item> foods;
    private final Set<ResourceLocation> edit;
    /**
     * hoveredSlot is an absolute index into foods, or -1, and is rebuilt on every frame.
     */
    private int page, maxPage, hoveredSlot = -1;
    private int panelX, panelY, panelW, panelH, gridX, gridY, prevX, nextX, cancelX, saveX, btnY, btnW;
    /**
     * Start time of the open animation, reset on each init.
     */
    private long openedAt;

    private FoodBlacklistScreen(Screen parent) {
        super(Component.m_237115_("gui.craftflow.food.blacklist.title"));
        this.parent = parent;
        List<Item> list = new ArrayList<>();
        for (ResourceLocation id : FoodBlacklistCache.getRsFoods()) {
            Item item = ForgeRegistries.ITEMS.getValue(id);
            if (item != null) list.add(item);
        }
        this.foods = list;
        this.edit = FoodBlacklistCache.getBlacklist();
        // Zero-based last page: 45 foods give 44 / 45 = 0, a single page, and 46 foods give 1. An
        // empty list also gives 0.
        this.maxPage = foods.isEmpty() ? 0 : (foods.size() - 1) / ITEMS_PER_PAGE;
    }

    public static void open(Screen parent) {
        Minecraft.m_91087_().m_91152_(new FoodBlacklistScreen(parent));
    }

    @Override
    protected void m_7856_() {
        openedAt = System.currentTimeMillis();
        hoveredSlot = -1;
        int gridTotalW = COLS * SLOT_SIZE;
        // The grid needs 180 px plus 32 px of padding, 212 in all, so the panel is 220 wide unless
        // the window is too narrow. Its height is 52 + 100 + 48 = 200, and its top is never above
        // y = 8.
        panelW = Math.min(this.f_96543_ - 32, Math.max(220, gridTotalW + PAD_X * 2));
        panelH = PAD_TOP + ROWS * SLOT_SIZE + PAD_BOT;
        panelX = (this.f_96543_ - panelW) / 2;
        panelY = Math.max(8, (this.f_96544_ - panelH) / 2);
        // In a 220-wide panel, the 180-wide grid starts 20 px in.
        gridX = panelX + (panelW - gridTotalW) / 2;
        gridY = panelY + PAD_TOP;

        btnY = panelY + panelH - BTN_H - 14;
        btnW = 52;
        // Four 52 px buttons with three 6 px gaps make 226 px, centred on the panel. With a 220
        // panel, (220 - 226) / 2 puts the row start 3 px left of the panel edge.
        int totalBtnW = btnW * 4 + 6 * 3;
        int btnsX = panelX + (panelW - totalBtnW) / 2;
        prevX = btnsX;
        nextX = btnsX + btnW + 6;
        cancelX = btnsX + (btnW + 6) * 2;
        saveX = btnsX + (btnW + 6) * 3;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Animation progress runs over 220 ms. The vertical offset is (1 - easeOutBack) * 10,
        // rounded, so it is 0 once that curve reaches 1; only the y values move.
        float open = (System.currentTimeMillis() - openedAt) / 220f;
        float fade = ModernJeiRenderer.easeOutCubic(open);
        float scaleRaw = ModernJeiRenderer.easeOutBack(open);
        int off = Math.round((1f - scaleRaw) * 10f);

        int py = panelY + off, gy = gridY + off, by = btnY + off;

        ModernJeiRenderer.backdrop(g, this.f_96543_, this.f_96544_, fade);
        ModernJeiRenderer.panel(g, panelX, py, panelW, panelH, fade);

        // 标题（白）
        drawCentered(g, this.f_96539_.getString(), panelX + panelW / 2, py + 14, 0xFFFFFFFF, fade);
        String hint = foods.isEmpty() ? Component.m_237115_("gui.craftflow.food.blacklist.empty").getString()
                : Component.m_237110_("gui.craftflow.food.blacklist.page", page + 1, maxPage + 1, foods.size()).getString();
        drawCentered(g, hint, panelX + panelW / 2, py + 30, 0xFF9AA4B2, fade);

        // Cleared before the grid loop so a slot counts as hovered only while the cursor is over
        // it in this frame.
        hoveredSlot = -1;
        int start = page * ITEMS_PER_PAGE, end = Math.min(start + ITEMS_PER_PAGE, foods.size());
        for (int idx = start; idx < end; idx++) {
            int li = idx - start;
            // Slot position comes from the page-local index: idx 50 on page 1 gives li 5, which is
            // column 5, row 0.
            int sx = gridX + (li % COLS) * SLOT_SIZE, sy = gy + (li / COLS) * SLOT_SIZE;
            boolean hov = inside(mx, my, sx, sy, SLOT_SIZE, SLOT_SIZE);
            if (hov) hoveredSlot = idx;
            Item item = foods.get(idx);
            ResourceLocation rid = ForgeRegistries.ITEMS.getKey(item);
            // Items with no registry key are never shown as excluded and cannot be toggled.
            boolean inBl = rid != null && edit.contains(rid);

            // 默认背景，悬停时加亮
            ModernJeiRenderer.slot(g, sx, sy, SLOT_SIZE, fade, hov);
            g.m_280480_(new ItemStack(item), sx + 2, sy + 2);
            // 已排除：红色遮罩 + 白色叉标
            if (inBl) {
                g.m_280509_(sx + 1, sy + 1, sx + SLOT_SIZE - 1, sy + SLOT_SIZE - 1, ModernJeiRenderer.alpha(0x99FF2222, fade));
                drawCentered(g, "✗", sx + SLOT_SIZE / 2, sy + 5, 0xFFFFFFFF, fade);
            }
        }

        drawCentered(g, Component.m_237115_("gui.craftflow.food.blacklist.help").getString(),
                panelX + panelW / 2, by - 14, 0xFF6A7585, fade);

        boolean prevOk = inside(mx, my, prevX, by, btnW, BTN_H);
        boolean nextOk = inside(mx, my, nextX, by, btnW, BTN_H);
        boolean cancelOk = inside(mx, my, cancelX, by, btnW, BTN_H);
        boolean saveOk = inside(mx, my, saveX, by, btnW, BTN_H);
        // Prev and next are dimmed at the first and last page but still show hover.
        ModernJeiRenderer.button(g, prevX, by, btnW, BTN_H, fade * (page > 0 ? 1f : 0.35f), prevOk, false);
        ModernJeiRenderer.button(g, nextX, by, btnW, BTN_H, fade * (page < maxPage ? 1f : 0.35f), nextOk, false);
        ModernJeiRenderer.button(g, cancelX, by, btnW, BTN_H, fade, cancelOk, false);
        ModernJeiRenderer.button(g, saveX, by, btnW, BTN_H, fade, saveOk, true);
        drawCentered(g, Component.m_237115_("gui.craftflow.common.previous").getString(), prevX + btnW / 2, by + 6, prevOk ? 0xFFFFFFFF : 0xFF95C9FF, fade);
        drawCentered(g, Component.m_237115_("gui.craftflow.common.next").getString(), nextX + btnW / 2, by + 6, nextOk ? 0xFFFFFFFF : 0xFF95C9FF, fade);
        drawCentered(g, Component.m_237115_("gui.craftflow.common.cancel").getString(), cancelX + btnW / 2, by + 6, cancelOk ? 0xFFFFFFFF : 0xFF95C9FF, fade);
        drawCentered(g, Component.m_237115_("gui.craftflow.common.save").getString(), saveX + btnW / 2, by + 6, 0xFFFFFFFF, fade);

        // The tooltip is drawn after the superclass, so it sits on top of everything else.
        super.m_88315_(g, mx, my, pt);

        if (hoveredSlot >= 0 && hoveredSlot < foods.size()) {
            Item item = foods.get(hoveredSlot);
            ResourceLocation rid = ForgeRegistries.ITEMS.getKey(item);
            boolean blocked = rid != null && edit.contains(rid);
            List<Component> lines = new ArrayList<>();
            lines.add(new ItemStack(item).m_41786_());
            lines.add(Component.m_237115_(blocked ? "tooltip.craftflow.food.blacklist.blocked" : "tooltip.craftflow.food.blacklist.allowed"));
            g.m_280666_(this.f_96547_, lines, mx, my);
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        if (btn != 0) return super.m_6375_(mx, my, btn);
        long elapsed = System.currentTimeMillis() - openedAt;
        // Recomputes the same animation offset as rendering; without it, clicks during the
        // slide-in would miss the drawn buttons and slots.
        int off = Math.round((1f - ModernJeiRenderer.easeOutBack(elapsed / 220f)) * 10f);
        int by = btnY + off, gy = gridY + off;

        // A disabled prev or next does not return, so the click goes on to the later checks.
        if (inside(mx, my, prevX, by, btnW, BTN_H)) { if (page > 0) { page--; return true; } }
        if (inside(mx, my, nextX, by, btnW, BTN_H)) { if (page < maxPage) { page++; return true; } }
        if (inside(mx, my, cancelX, by, btnW, BTN_H)) { Minecraft.m_91087_().m_91152_(parent); return true; }
        if (inside(mx, my, saveX, by, btnW, BTN_H)) { saveAndClose(); return true; }

        int start = page * ITEMS_PER_PAGE, end = Math.min(start + ITEMS_PER_PAGE, foods.size());
        for (int idx = start; idx < end; idx++) {
            int li = idx - start, sx = gridX + (li % COLS) * SLOT_SIZE, sy = gy + (li / COLS) * SLOT_SIZE;
            if (inside(mx, my, sx, sy, SLOT_SIZE, SLOT_SIZE)) {
                ResourceLocation rid = ForgeRegistries.ITEMS.getKey(foods.get(idx));
                // Toggles membership in the edited set; nothing reaches the cache or the server
                // until save.
                if (rid != null) { if (edit.contains(rid)) edit.remove(rid); else edit.add(rid); }
                return true;
            }
        }
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape leaves without saving; Enter saves.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { Minecraft.m_91087_().m_91152_(parent); return true; }
        if (keyCode == GLFW.GLFW_KEY_ENTER) { saveAndClose(); return true; }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * The cache is passed the edited set itself, while the payload gets a new HashSet copy of it.
     */
    private void saveAndClose() {
        FoodBlacklistCache.setBlacklist(edit);
        PseudoCraftNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(), new FoodBlacklistPayload(new HashSet<>(edit), false));
        Minecraft.m_91087_().m_91152_(parent);
    }

    private void drawCentered(GuiGraphics g, String t, int cx, int y, int col, float a) {
        // Centring subtracts half the text width, and the colour's alpha is scaled by the fade
        // factor.
        g.m_280056_(this.f_96547_, t, cx - this.f_96547_.m_92895_(t) / 2, y, ModernJeiRenderer.alpha(col, a), false);
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
