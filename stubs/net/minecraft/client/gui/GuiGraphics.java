// Stand-in for Minecraft's GuiGraphics: only what CraftFlow calls. Nothing is drawn; the text and
// items it was asked to draw are kept in order (host lists) so a caller can see what a frame showed.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private int scissorDepth;
    public final List<String> hostText = new ArrayList<>();
    public final List<HostItem> hostItems = new ArrayList<>();
    /** (host) each drawn string with where it was drawn, so a player can click a label. */
    public final List<HostText> hostTextAt = new ArrayList<>();

    public PoseStack m_280168_() { return pose; }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        hostText.add(text);
        hostTextAt.add(new HostText(text, x, y, font.m_92895_(text)));
        return x + font.m_92895_(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }

    public void m_280480_(ItemStack stack, int x, int y) { hostItems.add(new HostItem(stack, x, y)); }

    public void m_280302_(Font font, ItemStack stack, int x, int y, String countText) {}

    /**
     * Only the item's name is recorded here; Minecraft's item tooltip also shows the item's other
     * tooltip lines.
     */
    public void m_280153_(Font font, ItemStack stack, int x, int y) { hostText.add(stack.m_41786_().getString()); }

    public void m_280557_(Font font, Component text, int x, int y) { hostText.add(text.getString()); }

    public void m_280666_(Font font, List<Component> lines, int x, int y) {
        for (Component line : lines) hostText.add(line.getString());
    }

    public void m_280588_(int x1, int y1, int x2, int y2) { scissorDepth++; }

    public void m_280618_() {
        if (scissorDepth == 0) throw new IllegalStateException("Scissor stack underflow");
        scissorDepth--;
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {}

    public record HostItem(ItemStack stack, int x, int y) {}
    public record HostText(String text, int x, int y, int width) {}
}
