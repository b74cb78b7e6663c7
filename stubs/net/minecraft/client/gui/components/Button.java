// Stand-in for Minecraft's Button: only what CraftFlow calls. A left click inside its bounds presses it.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Runs its OnPress callback on a left click inside its bounds, or on Enter, space or numpad Enter
 * while focused.
 */
public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    /** onPress */
    public void m_5691_() { onPress.onPress(this); }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Minecraft also checks that the button is active and visible and plays a click sound;
        // this stub does neither.
        if (button != 0 || !m_5953_(mouseX, mouseY)) return false;
        m_5691_();
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter, space and numpad Enter press a focused, active button.
        if (!m_93696_() || (keyCode != 257 && keyCode != 32 && keyCode != 335)) return false;
        m_5691_();
        return true;
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;
        private Tooltip tooltip;

        Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder size(int width, int height) { this.width = width; this.height = height; return this; }
        public Builder tooltip(Tooltip tooltip) { this.tooltip = tooltip; return this; }

        public Button build() {
            Button button = new Button(x, y, width, height, message, onPress);
            button.tooltip = tooltip;
            return button;
        }
    }
}
