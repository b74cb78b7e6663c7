// Stand-in for EMI's RecipeScreen: the fields CraftFlow's mixin shadows and the render and
// mouseClicked methods it injects into. It shows one page of recipes, each in its WidgetGroup.
package dev.emi.emi.screen;

import java.util.ArrayList;
import java.util.List;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.widget.Widget;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RecipeScreen extends Screen {
    private List<WidgetGroup> currentPage = new ArrayList<>();
    int backgroundWidth = 176;
    int x;

    public RecipeScreen(List<EmiRecipe> page) {
        super(Component.m_237113_("Recipes"));
        int y = 30;
        for (EmiRecipe recipe : page) {
            WidgetGroup group = new WidgetGroup(recipe, 8, y, recipe.getDisplayWidth(), recipe.getDisplayHeight());
            recipe.addWidgets(group);
            currentPage.add(group);
            y += recipe.getDisplayHeight() + 4;
        }
    }

    @Override
    protected void m_7856_() { x = (f_96543_ - backgroundWidth) / 2; }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        for (WidgetGroup group : currentPage) {
            for (Widget widget : group.widgets) widget.m_88315_(graphics, mouseX - group.x(), mouseY - group.y(), delta);
        }
        super.m_88315_(graphics, mouseX, mouseY, delta);
    }

    /**
     * Clicks reach only the base Screen here; EMI's RecipeScreen also passes them to the page's
     * widgets.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) { return super.m_6375_(mouseX, mouseY, button); }
}
