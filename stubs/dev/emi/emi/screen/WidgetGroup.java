// Stand-in for EMI's WidgetGroup: only what CraftFlow calls. One recipe's widgets on a page, at x/y.
package dev.emi.emi.screen;

import java.util.ArrayList;
import java.util.List;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.widget.Widget;
import dev.emi.emi.api.widget.WidgetHolder;

public class WidgetGroup implements WidgetHolder {
    public final EmiRecipe recipe;
    public final List<Widget> widgets = new ArrayList<>();
    private final int x, y, width, height;

    public WidgetGroup(EmiRecipe recipe, int x, int y, int width, int height) {
        this.recipe = recipe;
        this.x = x; this.y = y; this.width = width; this.height = height;
    }

    public int x() { return x; }
    public int y() { return y; }

    @Override
    public int getWidth() { return width; }

    @Override
    public int getHeight() { return height; }

    @Override
    public <T extends Widget> T add(T widget) {
        widgets.add(widget);
        return widget;
    }
}
