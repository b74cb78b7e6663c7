// Stand-in for EMI's EmiRecipe: only what CraftFlow calls.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.widget.WidgetHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

public interface EmiRecipe {
    ResourceLocation getId();
    int getDisplayWidth();
    int getDisplayHeight();
    void addWidgets(WidgetHolder widgets);

    default Recipe<?> getBackingRecipe() { return null; }
}
