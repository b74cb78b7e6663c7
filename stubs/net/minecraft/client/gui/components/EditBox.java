// Stand-in for Minecraft's EditBox: only what CraftFlow calls, plus typing. It keeps its text and
// cursor, checks every change against its filter and max length, and tells the responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Edits plain text with one cursor but has no selection, clipboard or word-wise keys, unlike
 * Minecraft's edit box.
 */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) { value = value.substring(0, maxLength); changed(); }
    }

    public void m_94153_(Predicate<String> filter) { this.filter = filter; }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    public String m_94155_() { return value; }

    /** setValue: refused when the filter rejects it; cut to the max length. */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    /** insertText at the cursor. */
    public void m_94164_(String text) {
        String inserted = text.substring(0, Math.min(text.length(), maxLength - value.length()));
        String next = value.substring(0, cursor) + inserted + value.substring(cursor);
        if (!filter.test(next)) return;
        value = next;
        cursor += inserted.length();
        changed();
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        // Minecraft also rejects the section sign and ignores typing when the box is not editable
        // or visible; this stub checks only focus and control characters.
        if (!m_93696_() || c < ' ' || c == 127) return false;
        m_94164_(Character.toString(c));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_()) return false;
        // Modifiers are ignored here, so Ctrl and Shift shortcuts such as select-all, paste or
        // word jumps do nothing.
        switch (keyCode) {
            case 259 -> delete(cursor - 1); // backspace
            case 261 -> delete(cursor);     // delete
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!m_5953_(mouseX, mouseY)) return false;
        m_93692_(true);
        return true;
    }

    private void delete(int at) {
        if (at < 0 || at >= value.length()) return;
        String next = value.substring(0, at) + value.substring(at + 1);
        if (!filter.test(next)) return;
        value = next;
        cursor = at;
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }
}
