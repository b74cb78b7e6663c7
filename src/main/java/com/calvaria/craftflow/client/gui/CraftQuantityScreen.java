/*
 * Asks how many times to craft one recipe, then sends a preview request for that count to the
 * server and hands control back to the screen it was opened from. The layout is computed at init
 * and shared by drawing and click handling, so both use the same button rectangles. MAX sends a
 * max-craftable request to the server. The answer comes back through onMaxResponse, which fills
 * the box only if this screen, for the same recipe, is still current. Confirm stays disabled until
 * the box holds a positive number.
 */
package com.calvaria.craftflow.client.gui;

import com.calvaria.craftflow.client.ModernJeiRenderer;
import com.calvaria.craftflow.network.MaxCraftableRequestPayload;
import com.calvaria.craftflow.network.PreviewRequestPayload;
import com.calvaria.craftflow.network.PseudoCraftNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class CraftQuantityScreen extends Screen {
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 150;
    private static final int MAX_BUTTON_WIDTH = 62;
    private static final int MAX_BUTTON_HEIGHT = 22;
    private static final int ACTION_BUTTON_WIDTH = 96;
    private static final int ACTION_BUTTON_HEIGHT = 24;

    private final Screen parent;
    private final ResourceLocation recipeId;
    private final boolean rsCraft;
    private final boolean wirelessTerminal;
    private EditBox quantity;

    private int panelLeft;
    private int panelTop;
    private int maxButtonX;
    private int maxButtonY;
    private int cancelButtonX;
    private int confirmButtonX;
    private int actionButtonY;
    /**
     * True from a MAX request until its answer is applied; while set, MAX ignores clicks and is
     * drawn dimmed with "..." as its label.
     */
    private boolean maxPending;
    /**
     * Holds the result of parsedCount() > 0, refreshed on every text change; it gates Enter,
     * confirm clicks and the confirm button's look.
     */
    private boolean confirmActive;

    public CraftQuantityScreen(final Screen parent, final ResourceLocation recipeId, final boolean rsCraft,
            final boolean wirelessTerminal) {
        super(Component.m_237115_("gui.craftflow.quantity.title"));
        this.parent = parent;
        this.recipeId = recipeId;
        this.rsCraft = rsCraft;
        this.wirelessTerminal = wirelessTerminal;
    }

    public static void open(final ResourceLocation recipeId, final Screen parent, final boolean rsCraft,
            final boolean wirelessTerminal) {
        Minecraft.m_91087_().m_91152_(new CraftQuantityScreen(parent, recipeId, rsCraft, wirelessTerminal));
    }

    /**
     * Called with the server's answer. The instanceof and recipe checks drop answers that arrive
     * after the player has left this screen or reopened it for another recipe.
     */
    public static void onMaxResponse(final ResourceLocation recipeId, final int maxCraftable) {
        if (Minecraft.m_91087_().f_91080_ instanceof CraftQuantityScreen screen
                && screen.recipeId.equals(recipeId)) {
            screen.applyMax(maxCraftable);
        }
    }

    @Override
    protected void m_7856_() {
        // Centres the 300x150 panel, and every other position is an offset from its corner. For
        // example, MAX starts at panelLeft + 196, 8 px right of the 146-wide box that ends at
        // +188. Confirm spans +162 to +258, keeping the same 42 px margin on the right that the
        // box and cancel keep on the left.
        this.panelLeft = (this.f_96543_ - PANEL_WIDTH) / 2;
        this.panelTop = (this.f_96544_ - PANEL_HEIGHT) / 2;
        this.maxButtonX = this.panelLeft + PANEL_WIDTH - 42 - MAX_BUTTON_WIDTH;
        this.maxButtonY = this.panelTop + 56;
        this.cancelButtonX = this.panelLeft + 42;
        this.confirmButtonX = this.panelLeft + PANEL_WIDTH - 138;
        this.actionButtonY = this.panelTop + PANEL_HEIGHT - 46;
        this.quantity = new EditBox(this.f_96547_, this.panelLeft + 42, this.panelTop + 56,
                146, 22, Component.m_237115_("gui.craftflow.quantity.input"));
        // Seven characters is just enough for 1000000, the largest value isValidInput accepts.
        this.quantity.m_94199_(7);
        this.quantity.m_94153_(this::isValidInput);
        // The default text is set before the responder is attached, so updateConfirmState is
        // called explicitly at the end of init to cover the starting value.
        this.quantity.m_94144_("1");
        this.quantity.m_94151_(value -> updateConfirmState());
        this.m_142416_(this.quantity);
        // Re-running init, for example on resize, rebuilds the box with "1" and clears the pending
        // flag, so MAX can be pressed again; a late answer is still applied through onMaxResponse.
        this.maxPending = false;
        this.m_264313_(this.quantity);
        updateConfirmState();
    }

    /**
     * Filter run on each edit. Empty text is allowed so the box can be cleared; otherwise the text
     * must parse as an int in 0..1000000, so "12a" and "2000000" are refused.
     */
    private boolean isValidInput(final String value) {
        if (value.isEmpty()) {
            return true;
        }
        try {
            int number = Integer.parseInt(value);
            return number >= 0 && number <= 1_000_000;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Keeps at most one MAX request outstanding; the flag is cleared only by applyMax.
     */
    private void requestMax() {
        if (this.maxPending) {
            return;
        }
        this.maxPending = true;
        PseudoCraftNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(), new MaxCraftableRequestPayload(recipeId, rsCraft));
    }

    private void applyMax(final int maxCraftable) {
        // A negative answer is clamped to 0, which leaves confirm disabled.
        this.quantity.m_94144_(Integer.toString(Math.max(0, maxCraftable)));
        this.maxPending = false;
        updateConfirmState();
    }

    /**
     * The guard repeats the confirmActive check, so a count below 1 never reaches the server.
     */
    private void confirm() {
        final int count = parsedCount();
        if (count < 1) {
            return;
        }
        // The parent, flags and count are recorded for CraftingPlanScreen before the preview
        // request is sent, so they are already in place when a reply is handled. Control then
        // returns to the parent instead of staying here.
        CraftingPlanScreen.setPendingParent(parent, rsCraft, wirelessTerminal, count);
        PseudoCraftNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(), new PreviewRequestPayload(recipeId, rsCraft, count));
        Minecraft.m_91087_().m_91152_(parent);
    }

    /**
     * Empty or unparsable text counts as 0.
     */
    private int parsedCount() {
        try {
            return Integer.parseInt(this.quantity.m_94155_());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void updateConfirmState() {
        this.confirmActive = parsedCount() > 0;
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers) {
        // Both Enter keys are consumed even when confirm is inactive, so the keypress never
        // reaches the superclass.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (this.confirmActive) {
                confirm();
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        // Only left clicks reach the custom buttons, each tested against the same rectangle used
        // for drawing. A click on a disabled MAX or confirm button falls through to the superclass
        // handling.
        if (button == 0) {
            if (!this.maxPending && inside(mouseX, mouseY, this.maxButtonX, this.maxButtonY, MAX_BUTTON_WIDTH,
                    MAX_BUTTON_HEIGHT)) {
                requestMax();
                return true;
            }
            if (inside(mouseX, mouseY, this.cancelButtonX, this.actionButtonY, ACTION_BUTTON_WIDTH, ACTION_BUTTON_HEIGHT)) {
                m_7379_();
                return true;
            }
            if (this.confirmActive && inside(mouseX, mouseY, this.confirmButtonX, this.actionButtonY,
                    ACTION_BUTTON_WIDTH, ACTION_BUTTON_HEIGHT)) {
                confirm();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(final GuiGraphics context, final int mouseX, final int mouseY, final float delta) {
        ModernJeiRenderer.backdrop(context, this.f_96543_, this.f_96544_, 1.0f);
        ModernJeiRenderer.panel(context, this.panelLeft, this.panelTop, PANEL_WIDTH, PANEL_HEIGHT, 1.0f);
        context.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.panelTop + 18, 0xFFFFFFFF);
        context.m_280614_(this.f_96547_, Component.m_237115_("gui.craftflow.quantity.label"), this.panelLeft + 42,
                this.panelTop + 43, 0xFF9AA4B2, false);

        // Hover uses the same conditions as clicks, so disabled buttons never highlight; alpha 0.4
        // or 0.35 dims them.
        final boolean maxHovered = !maxPending && inside(mouseX, mouseY, this.maxButtonX, this.maxButtonY, MAX_BUTTON_WIDTH, MAX_BUTTON_HEIGHT);
        final boolean cancelHovered = inside(mouseX, mouseY, this.cancelButtonX, this.actionButtonY, ACTION_BUTTON_WIDTH,
                ACTION_BUTTON_HEIGHT);
        final boolean confirmHovered = this.confirmActive && inside(mouseX, mouseY, this.confirmButtonX, this.actionButtonY,
                ACTION_BUTTON_WIDTH, ACTION_BUTTON_HEIGHT);
        ModernJeiRenderer.button(context, this.maxButtonX, this.maxButtonY, MAX_BUTTON_WIDTH, MAX_BUTTON_HEIGHT,
                maxPending ? 0.4f : 1.0f, maxHovered, false);
        ModernJeiRenderer.button(context, this.cancelButtonX, this.actionButtonY, ACTION_BUTTON_WIDTH, ACTION_BUTTON_HEIGHT,
                1.0f, cancelHovered, false);
        ModernJeiRenderer.button(context, this.confirmButtonX, this.actionButtonY, ACTION_BUTTON_WIDTH, ACTION_BUTTON_HEIGHT,
                confirmActive ? 1.0f : 0.35f, confirmHovered, true);

        drawButtonLabel(context, maxPending ? "..." : "MAX", this.maxButtonX, this.maxButtonY, MAX_BUTTON_WIDTH,
                MAX_BUTTON_HEIGHT, maxPending ? 0xFF6A7585 : (maxHovered ? 0xFFFFFFFF : 0xFF95C9FF));
        drawButtonLabel(context, Component.m_237115_("gui.craftflow.common.cancel").getString(), this.cancelButtonX,
                this.actionButtonY, ACTION_BUTTON_WIDTH, ACTION_BUTTON_HEIGHT,
                cancelHovered ? 0xFFFFFFFF : 0xFF95C9FF);
        drawButtonLabel(context, Component.m_237115_("gui.craftflow.quantity.generate").getString(),
                this.confirmButtonX, this.actionButtonY, ACTION_BUTTON_WIDTH, ACTION_BUTTON_HEIGHT,
                confirmActive ? 0xFFFFFFFF : 0xFF6A7585);

        // Superclass rendering runs last, so the widgets it draws appear over the panel.
        super.m_88315_(context, mouseX, mouseY, delta);
    }

    private void drawButtonLabel(final GuiGraphics context, final String text, final int x, final int y,
            final int width, final int height, final int color) {
        // Centres the text in the button: for width 62 and text 18 px wide, textX = x + 22.
        int textX = x + (width - this.f_96547_.m_92895_(text)) / 2;
        int textY = y + (height - this.f_96547_.f_92710_) / 2;
        context.m_280056_(this.f_96547_, text, textX, textY, color, false);
    }

    /**
     * Half-open rectangle: with x = 10 and width 62, 10 is inside and 72 is not, so buttons that
     * touch edges never both match.
     */
    private static boolean inside(final double mouseX, final double mouseY, final int x, final int y, final int width,
            final int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
