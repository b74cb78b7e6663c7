/*
 * Shows a confirmation dialog listing the foods carried by a FoodEatingPreviewPayload and sends
 * the player's yes or no back to the server under the payload's nonce. The constructor merges the
 * stacks and sums the portion count. m_7856_ computes every panel, grid and button coordinate into
 * fields, which m_88315_ and the input handlers read. Input from the buttons, Enter, Escape or
 * closing funnels into respond, which replies once and restores the screen that was showing before
 * open. The panel fades and slides in over time measured from openedAt.
 */
package com.calvaria.craftflow.client.gui;

import com.calvaria.craftflow.client.ModernJeiRenderer;
import com.calvaria.craftflow.network.FoodEatingConfirmPayload;
import com.calvaria.craftflow.network.FoodEatingPreviewPayload;
import com.calvaria.craftflow.network.PseudoCraftNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Layout fields below stay unset until m_7856_ runs, so rendering and hit tests rely on it having
 * run first.
 */
public final class FoodEatingConfirmScreen extends Screen {
    private static final int SLOT_SIZE = 20;
    private static final int GRID_COLS = 9;
    private static final int PANEL_PADDING_X = 24;
    private static final int PANEL_PADDING_TOP = 60;
    private static final int PANEL_PADDING_BOTTOM = 54;
    private static final int BUTTON_H = 24;
    private static final int MIN_PANEL_W = 220;

    private final Screen parent;
    private final FoodEatingPreviewPayload payload;
    private final List<ItemStack> foods;
    /**
     * Sum of counts across every stack in the payload, taken before merging, so it can exceed
     * foods.size().
     */
    private final int totalCount;
    /**
     * Set by the first respond call so the server gets at most one reply per screen.
     */
    private boolean replied;
    private long openedAt;

    private int panelX, panelY, panelW, panelH;
    private int gridX, gridY, gridCols, gridRows;
    private int cancelX, confirmX, buttonY, buttonW;
    /**
     * Index of the first visible grid row, kept within 0..maxScrollOffset.
     */
    private int scrollOffset;
    private int maxScrollOffset;
    private int visibleRows;
    /**
     * Index into foods under the mouse during the last frame, or -1; reset at the start of each
     * grid draw.
     */
    private int hoveredSlot = -1;

    private FoodEatingConfirmScreen(Screen parent, FoodEatingPreviewPayload payload) {
        super(Component.m_237113_(titleFor(payload.mode())));
        this.parent = parent;
        this.payload = payload;
        int sum = 0;
        for (ItemStack s : payload.foods()) sum += s.m_41613_();
        this.totalCount = sum;
        // Example: stacks of 3 apples and 1 bread give totalCount 4 and two merged entries.
        this.foods = mergeStacks(payload.foods());
    }

    // Combines stacks of the same item, keeping first-seen order
    private static List<ItemStack> mergeStacks(List<ItemStack> input) {
        // LinkedHashMap keys on m_41720_, so entries keep the order each item first appeared in
        // the payload.
        Map<Item, ItemStack> merged = new LinkedHashMap<>();
        for (ItemStack stack : input) {
            // Stacks flagged by m_41619_ are skipped and never get an entry.
            if (stack.m_41619_()) continue;
            ItemStack existing = merged.get(stack.m_41720_());
            if (existing == null) {
                merged.put(stack.m_41720_(), stack.m_41777_());
            } else {
                existing.m_41769_(stack.m_41613_());
            }
        }
        return new ArrayList<>(merged.values());
    }

    private static String titleFor(int mode) {
        // Modes 1 to 3 pick their own key; any other value, including 0 or negatives, uses the
        // "all" key.
        return Component.m_237115_(switch (mode) {
            case 1 -> "gui.craftflow.food.confirm.diversity";
            case 2 -> "gui.craftflow.food.confirm.diet";
            case 3 -> "gui.craftflow.food.confirm.parasite";
            default -> "gui.craftflow.food.confirm.all";
        }).getString();
    }

    public static void open(FoodEatingPreviewPayload payload) {
        Minecraft mc = Minecraft.m_91087_();
        // The screen showing now becomes the parent that respond returns to.
        mc.m_91152_(new FoodEatingConfirmScreen(mc.f_91080_, payload));
    }

    @Override
    protected void m_7856_() {
        openedAt = System.currentTimeMillis();
        scrollOffset = 0;
        hoveredSlot = -1;
        // Example with 12 foods on a 400 by 300 screen: gridCols 9, panelW max(220, 228) = 228,
        // still 9 columns after the clamp, gridRows 2.
        gridCols = Math.min(GRID_COLS, Math.max(1, foods.size()));
        panelW = Math.max(MIN_PANEL_W, gridCols * SLOT_SIZE + PANEL_PADDING_X * 2);
        // Clamp panel width to screen with 16px margin each side
        panelW = Math.min(panelW, this.f_96543_ - 32);
        // Recompute gridCols if panel is too narrow
        gridCols = Math.min(GRID_COLS, (panelW - PANEL_PADDING_X * 2) / SLOT_SIZE);
        if (gridCols < 1) gridCols = 1;
        int maxPanelH = this.f_96544_ - 32;
        // Ceiling division; with no foods gridRows is 0 and the later max keeps visibleRows at 1.
        gridRows = (foods.size() + gridCols - 1) / gridCols;
        // Between 3 and 10 rows fit by height, but never more than the grid has and never fewer
        // than 1. In the example (268 - 114) / 20 = 7, limited to gridRows 2, so maxScrollOffset
        // is 0 and panelH 154.
        visibleRows = Math.max(1, Math.min(gridRows, Math.max(3, Math.min(10, (maxPanelH - PANEL_PADDING_TOP - PANEL_PADDING_BOTTOM) / SLOT_SIZE))));
        maxScrollOffset = Math.max(0, gridRows - visibleRows);
        panelH = Math.min(PANEL_PADDING_TOP + visibleRows * SLOT_SIZE + PANEL_PADDING_BOTTOM, maxPanelH);
        panelX = (this.f_96543_ - panelW) / 2;
        panelY = Math.max(8, (this.f_96544_ - panelH) / 2);
        gridX = panelX + (panelW - gridCols * SLOT_SIZE) / 2;
        gridY = panelY + PANEL_PADDING_TOP;
        // Two buttons share the inner width, each capped at 100 px, with a 16 px gap centred
        // below.
        buttonW = Math.min(100, (panelW - PANEL_PADDING_X * 2) / 2);
        int gap = 16;
        int buttonsW = buttonW * 2 + gap;
        int buttonX = panelX + (panelW - buttonsW) / 2;
        cancelX = buttonX;
        confirmX = buttonX + buttonW + gap;
        buttonY = panelY + panelH - 38;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Elapsed time scaled so 220 ms of open time maps to t = 1; e drives the fade and settle a
        // 0..10 px downward offset.
        float t = (System.currentTimeMillis() - openedAt) / 220.0F;
        float e = ModernJeiRenderer.easeOutCubic(t);
        float settle = ModernJeiRenderer.easeOutBack(t);
        int settleOff = Math.round((1.0F - settle) * 10);
        int py = panelY + settleOff;
        int gy = gridY + settleOff;
        int by = buttonY + settleOff;

        ModernJeiRenderer.backdrop(g, this.f_96543_, this.f_96544_, e);
        ModernJeiRenderer.panel(g, panelX, py, panelW, panelH, e);
        drawCentered(g, titleFor(payload.mode()), panelX + panelW / 2, py + 16, 0xFFFFFFFF, e);

        // Picks the "types" text when every merged entry holds one portion, otherwise "portions";
        // both get totalCount and the entry count.
        String count = Component.m_237110_(totalCount == foods.size()
            ? "gui.craftflow.food.confirm.types" : "gui.craftflow.food.confirm.portions",
            totalCount, foods.size()).getString();
        drawCentered(g, count, panelX + panelW / 2, py + 34, 0xFF9AA4B2, e);

        int gridH = visibleRows * SLOT_SIZE;
        g.m_280588_(panelX, gy, panelX + panelW, gy + gridH);
        hoveredSlot = -1;
        for (int i = 0; i < foods.size(); i++) {
            // Rows shifted by scrollOffset; those outside 0..visibleRows-1 are skipped so only the
            // scrolled window draws.
            int row = i / gridCols - scrollOffset;
            int col = i % gridCols;
            if (row < 0 || row >= visibleRows) continue;
            int x = gridX + col * SLOT_SIZE;
            int y = gy + row * SLOT_SIZE;
            boolean hover = mouseX >= x && mouseX < x + SLOT_SIZE && mouseY >= y && mouseY < y + SLOT_SIZE;
            if (hover) hoveredSlot = i;
            ModernJeiRenderer.slot(g, x, y, SLOT_SIZE, e, hover);
            int itemX = x + 2;
            int itemY = y + 2;
            g.m_280480_(foods.get(i), itemX, itemY);
            g.m_280302_(f_96547_, foods.get(i), itemX, itemY, null);
        }
        g.m_280618_();
        if (maxScrollOffset > 0) {
            int sbX = gridX + gridCols * SLOT_SIZE + 3;
            // Thumb size and position as fractions of all rows. Example: 12 rows, 7 visible, gridH
            // 140, offset 5 gives thumbH 82 and thumbY gy + 58, ending exactly at the track
            // bottom.
            float ratio = (float) visibleRows / gridRows;
            float pos = (float) scrollOffset / gridRows;
            int thumbH = Math.max(12, Math.round(gridH * ratio));
            int thumbY = gy + Math.round(gridH * pos);
            g.m_280509_(sbX, gy, sbX + 3, gy + gridH, ModernJeiRenderer.alpha(0x30FFFFFF, e));
            g.m_280509_(sbX, thumbY, sbX + 3, thumbY + thumbH, ModernJeiRenderer.alpha(0x90FFFFFF, e));
        }

        boolean cHover = inside(mouseX, mouseY, cancelX, by, buttonW, BUTTON_H);
        boolean okHover = inside(mouseX, mouseY, confirmX, by, buttonW, BUTTON_H);
        ModernJeiRenderer.button(g, cancelX, by, buttonW, BUTTON_H, e, cHover, false);
        ModernJeiRenderer.button(g, confirmX, by, buttonW, BUTTON_H, e, okHover, true);
        drawCentered(g, Component.m_237115_("gui.craftflow.common.cancel").getString(), cancelX + buttonW / 2, by + 8, cHover ? 0xFFFFFFFF : 0xFF95C9FF, e);
        drawCentered(g, Component.m_237115_("gui.craftflow.food.confirm.action").getString(), confirmX + buttonW / 2, by + 8, 0xFFFFFFFF, e);

        // The tooltip for the hovered food is drawn after super's render so it sits above
        // everything else.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (hoveredSlot >= 0 && hoveredSlot < foods.size()) {
            g.m_280153_(f_96547_, foods.get(hoveredSlot), mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Recomputes the same slide-in offset as rendering, so the clickable area matches
            // where the buttons appear.
            float t = (System.currentTimeMillis() - openedAt) / 220.0F;
            float settle = ModernJeiRenderer.easeOutBack(t);
            int settleOff = Math.round((1.0F - settle) * 10);
            int by = buttonY + settleOff;

            if (inside(mouseX, mouseY, confirmX, by, buttonW, BUTTON_H)) {
                respond(true);
                return true;
            }
            if (inside(mouseX, mouseY, cancelX, by, buttonW, BUTTON_H)) {
                respond(false);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (maxScrollOffset > 0) {
            // One row per wheel event, moving opposite the sign of delta and clamped; without
            // overflow the event goes to super.
            scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - (int) Math.signum(delta)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Enter confirms and Escape cancels before super handles the key.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            respond(true);
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            respond(false);
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Closing without a button counts as cancel; after a reply this returns early.
        respond(false);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void respond(boolean confirmed) {
        if (replied) return;
        replied = true;
        // Echoes the preview's nonce so the server can match the decision to its request.
        PseudoCraftNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(), new FoodEatingConfirmPayload(payload.nonce(), confirmed));
        Minecraft.m_91087_().m_91152_(parent);
    }

    private void drawCentered(GuiGraphics g, String text, int centerX, int y, int color, float alpha) {
        // Left edge is centerX minus half the font width, integer-divided; the colour's alpha is
        // scaled by the fade value.
        g.m_280056_(f_96547_, text, centerX - f_96547_.m_92895_(text) / 2, y, ModernJeiRenderer.alpha(color, alpha), false);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }
}
