// Stand-in for EMI's JemiRecipe (a JEI recipe shown in EMI): the public fields CraftFlow reads by
// reflection.
package dev.emi.emi.jemi;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.widget.WidgetHolder;
import net.minecraft.resources.ResourceLocation;

public class JemiRecipe<T> implements EmiRecipe {
    public final T recipe;
    public final ResourceLocation originalId;
    private final int width, height;

    public JemiRecipe(T recipe, ResourceLocation originalId, int width, int height) {
        this.recipe = recipe;
        this.originalId = originalId;
        this.width = width;
        this.height = height;
    }

    @Override
    public ResourceLocation getId() { return null; }

    @Override
    public int getDisplayWidth() { return width; }

    @Override
    public int getDisplayHeight() { return height; }

    @Override
    public void addWidgets(WidgetHolder widgets) {}
}
