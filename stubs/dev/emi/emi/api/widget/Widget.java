// Stand-in for EMI's Widget: only what CraftFlow calls. Widgets draw themselves like any Renderable.
package dev.emi.emi.api.widget;

import net.minecraft.client.gui.components.Renderable;

public abstract class Widget implements Renderable {
    public abstract Bounds getBounds();
}
