/*
 * Asks the player to confirm spending power, showing the item count and the current and required
 * power from a PowerPointConfirmationPayload. m_7856_ fixes the panel and button positions;
 * m_88315_ draws them with the same fade and slide-in as the food dialog. Buttons, Enter, Escape
 * and closing all go through respond, which sends a single reply carrying the payload's nonce and
 * returns to the screen that was showing before open.
 */
package com.calvaria.craftflow.client.gui;

import com.calvaria.craftflow.client.ModernJeiRenderer;
import com.calvaria.craftflow.network.PowerPointConfirmationPayload;
import com.calvaria.craftflow.network.PowerPointConfirmationReplyPayload;
import com.calvaria.craftflow.network.PseudoCraftNetwork;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class PowerPointConfirmationScreen extends Screen {
    private static final int PANEL_W = 330;
    /**
     * Height is fixed and never shrunk to fit the window; only the width is clamped.
     */
    private static final int PANEL_H = 164;
    private static final int BUTTON_H = 24;

    private final Screen parent;
    private final PowerPointConfirmationPayload payload;
    private long openedAt;
    private int panelX, panelY, panelW;
    private int cancelX, confirmX, buttonY, buttonW;
    /**
     * Guards respond so only the first decision is sent.
     */
    private boolean replied;

    private PowerPointConfirmationScreen(Screen parent, PowerPointConfirmationPayload payload) {
        super(Component.m_237115_("gui.craftflow.power.title"));
        this.parent = parent;
        this.payload = payload;
    }

    public static void open(PowerPointConfirmationPayload payload) {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new PowerPointConfirmationScreen(mc.f_91080_, payload));
    }

    @Override
    protected void m_7856_() {
        // Width keeps a 12 px margin on each side of narrow windows; panelY never goes above 8.
        panelW = Math.min(PANEL_W, this.f_96543_ - 24);
        panelX = (this.f_96543_ - panelW) / 2;
        panelY = Math.max(8, (this.f_96544_ - PANEL_H) / 2);
        // Example at full width 330: (330 - 48) / 2 = 141, capped to 112, so the buttons plus 16
        // px gap span 240 and start 45 px into the panel.
        buttonW = Math.min(112, (panelW - 48) / 2);
        int gap = 16;
        int buttonsW = buttonW * 2 + gap;
        int buttonX = panelX + (panelW - buttonsW) / 2;
        cancelX = buttonX;
        confirmX = buttonX + buttonW + gap;
        // Button row sits 40 px above the panel's bottom edge before the slide-in offset is added.
        buttonY = panelY + PANEL_H - 40;
        openedAt = System.currentTimeMillis();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // 220 ms of open time maps to t = 1; settle yields a 0..10 px offset added to the panel
        // top.
        float t = (System.currentTimeMillis() - openedAt) / 220.0F;
        float e = ModernJeiRenderer.easeOutCubic(t);
        float settle = ModernJeiRenderer.easeOutBack(t);
        int settleOff = Math.round((1.0F - settle) * 10);
        int py = panelY + settleOff;

        ModernJeiRenderer.backdrop(g, this.f_96543_, this.f_96544_, e);
        ModernJeiRenderer.panel(g, panelX, py, panelW, PANEL_H, e);
        drawCentered(g, this.f_96539_.getString(), panelX + panelW / 2, py + 18, 0xFFFFFFFF, e);
        String consume = Component.m_237110_("gui.craftflow.power.consume", payload.itemCount()).getString();
        // Both power values use two decimals with Locale.ROOT, so the separator is a dot whatever
        // the player's locale.
        String detail = Component.m_237110_("gui.craftflow.power.detail",
            String.format(Locale.ROOT, "%.2f", payload.currentPower()),
            String.format(Locale.ROOT, "%.2f", payload.requiredPower())).getString();
        drawCentered(g, consume, panelX + panelW / 2, py + 58, 0xFFE7EAF0, e);
        drawCentered(g, detail, panelX + panelW / 2, py + 78, 0xFF9AA4B2, e);
        drawCentered(g, Component.m_237115_("gui.craftflow.power.remainder").getString(), panelX + panelW / 2, py + 96, 0xFF9AA4B2, e);

        // Same helper as the click handler, so drawn and clickable button positions agree on every
        // frame.
        int by = currentButtonY();
        boolean cancelHover = inside(mouseX, mouseY, cancelX, by, buttonW, BUTTON_H);
        boolean confirmHover = inside(mouseX, mouseY, confirmX, by, buttonW, BUTTON_H);
        ModernJeiRenderer.button(g, cancelX, by, buttonW, BUTTON_H, e, cancelHover, false);
        ModernJeiRenderer.button(g, confirmX, by, buttonW, BUTTON_H, e, confirmHover, true);
        drawCentered(g, Component.m_237115_("gui.craftflow.common.cancel").getString(), cancelX + buttonW / 2, by + 8, cancelHover ? 0xFFFFFFFF : 0xFF95C9FF, e);
        drawCentered(g, Component.m_237115_("gui.craftflow.power.confirm").getString(), confirmX + buttonW / 2, by + 8, 0xFFFFFFFF, e);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int by = currentButtonY();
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
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Enter confirms and Escape cancels before super sees the key.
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
        // Closing counts as cancel unless a reply was already sent.
        respond(false);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void respond(boolean confirmed) {
        // Later calls, such as the close after a button reply, return here without sending again.
        if (replied) return;
        replied = true;
        PseudoCraftNetwork.CHANNEL.send(
            PacketDistributor.SERVER.noArg(),
            new PowerPointConfirmationReplyPayload(payload.nonce(), confirmed)
        );
        Minecraft.m_91087_().m_91152_(parent);
    }

    private void drawCentered(GuiGraphics g, String text, int centerX, int y, int color, float alpha) {
        // Centres by subtracting half the font width from centerX; colour alpha scales with the
        // fade value.
        g.m_280056_(f_96547_, text, centerX - f_96547_.m_92895_(text) / 2, y, ModernJeiRenderer.alpha(color, alpha), false);
    }

    // Button row position including the opening slide-in offset
    private int currentButtonY() {
        float t = (System.currentTimeMillis() - openedAt) / 220.0F;
        float settle = ModernJeiRenderer.easeOutBack(t);
        int settleOff = Math.round((1.0F - settle) * 10);
        return buttonY + settleOff;
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }
}
