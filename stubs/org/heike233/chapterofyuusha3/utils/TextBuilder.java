// Stand-in for Chapter of Yuusha 3's TextBuilder: only what CraftFlow calls (colours are not drawn here, so the gradient keeps the text).
package org.heike233.chapterofyuusha3.utils;

import net.minecraft.network.chat.Component;

public final class TextBuilder {
    private final Component text;

    private TextBuilder(Component text) { this.text = text; }

    public static TextBuilder of(Component text) { return new TextBuilder(text); }
    public TextBuilder spectrumGradient() { return this; }
    public Component build() { return text.m_6881_(); }
}
