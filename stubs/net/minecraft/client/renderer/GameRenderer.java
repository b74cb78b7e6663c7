// Stand-in for Minecraft's GameRenderer: only what CraftFlow calls. There are no shaders here.
package net.minecraft.client.renderer;

public class GameRenderer {
    public static Object m_172811_() { return null; }
}
