// Stand-in for Minecraft's Screen: only what CraftFlow calls and overrides. Widgets added during
// init() are rendered and get clicks, keys and typed characters; Esc closes the screen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Passes input to its widgets as Minecraft's screen does, but without Tab or arrow-key focus moves
 * and without drag tracking.
 */
public abstract class Screen {
    /** (host) what {@link #m_96637_()} answers; real Minecraft reads the keyboard. */
    public static boolean hostControlDown;

    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) { this.f_96539_ = title; }

    /** init(Minecraft, width, height): what Minecraft.setScreen and a resize call. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
        // Only the Post event is posted; Forge also posts a cancellable Pre event before init()
        // runs.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::hostAddListener));
    }

    /** init() */
    protected void m_7856_() {}

    /** removed(): called when another screen replaces this one. */
    public void m_7861_() {}

    public static boolean m_96637_() { return hostControlDown; }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void m_169413_() {
        renderables.clear();
        children.clear();
        focused = null;
    }

    /** setInitialFocus */
    protected void m_264313_(GuiEventListener listener) { m_7522_(listener); }

    /** setFocused */
    public void m_7522_(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.m_93692_(false);
        focused = listener;
        if (listener != null) listener.m_93692_(true);
    }

    public GuiEventListener m_7222_() { return focused; }

    /** children() */
    public List<GuiEventListener> m_6702_() { return children; }

    private void hostAddListener(GuiEventListener listener) {
        children.add(listener);
        if (listener instanceof Renderable renderable) renderables.add(renderable);
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }

    /**
     * Minecraft sends the release to the child under the mouse and clears dragging; here only the
     * focused child gets it.
     */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Minecraft scrolls only the child under the mouse; this stub offers the scroll to each
        // child in order until one takes it.
        for (GuiEventListener child : children) if (child.m_6050_(mouseX, mouseY, delta)) return true;
        return false;
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() { return true; }

    /** onClose */
    public void m_7379_() { f_96541_.m_91152_(null); }

    /** isPauseScreen */
    public boolean m_7043_() { return true; }
}
