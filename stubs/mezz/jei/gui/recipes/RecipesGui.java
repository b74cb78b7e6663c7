// Stand-in for JEI's RecipesGui: the screen whose render, mouseClicked, mouseReleased and onClose
// CraftFlow's mixin injects into. It shows one page of recipe layouts.
package mezz.jei.gui.recipes;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RecipesGui extends Screen {
    private final RecipeGuiLayouts layouts;

    public RecipesGui(RecipeGuiLayouts layouts) {
        super(Component.m_237113_("Recipes"));
        this.layouts = layouts;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        layouts.draw(graphics, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) { return super.m_6375_(mouseX, mouseY, button); }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) { return super.m_6348_(mouseX, mouseY, button); }

    @Override
    public void m_7379_() { super.m_7379_(); }
}
