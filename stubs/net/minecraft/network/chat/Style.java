// Stand-in for Minecraft's chat Style: colour, click and hover events.
package net.minecraft.network.chat;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style f_131099_ = new Style(null, null, null);
    @Nullable private final ChatFormatting color;
    @Nullable private final ClickEvent clickEvent;
    @Nullable private final HoverEvent hoverEvent;

    private Style(@Nullable ChatFormatting color, @Nullable ClickEvent clickEvent, @Nullable HoverEvent hoverEvent) {
        this.color = color;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /**
     * Stores any formatting as the colour; the game keeps bold, italic and the like as flags
     * instead.
     */
    public Style m_131140_(ChatFormatting color) { return new Style(color, clickEvent, hoverEvent); }
    public Style m_131142_(ClickEvent event) { return new Style(color, event, hoverEvent); }
    public Style m_131144_(HoverEvent event) { return new Style(color, clickEvent, event); }
    @Nullable public ClickEvent m_131182_() { return clickEvent; }
}
