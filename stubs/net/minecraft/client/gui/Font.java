// Stand-in for Minecraft's Font: only what CraftFlow calls. Every character is 6 px wide.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int ADVANCE = 6;
    public final int f_92710_ = 9;

    public int m_92895_(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE; }

    public int m_92852_(Component text) { return text == null ? 0 : m_92895_(text.getString()); }
}
