// Stand-in for JEI's RecipeGuiLayouts: the list CraftFlow's mixin shadows and the draw method it
// injects into. draw() draws each layout and its transfer button and answers the hovered layout.
package mezz.jei.gui.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;

public class RecipeGuiLayouts {
    private final List<RecipeLayoutWithButtons<?>> recipeLayoutsWithButtons = new ArrayList<>();

    public void add(RecipeLayoutWithButtons<?> layout) { recipeLayoutsWithButtons.add(layout); }

    public Optional<IRecipeLayoutDrawable<?>> draw(GuiGraphics graphics, int mouseX, int mouseY) {
        IRecipeLayoutDrawable<?> hovered = null;
        for (RecipeLayoutWithButtons<?> layout : recipeLayoutsWithButtons) {
            IRecipeLayoutDrawable<?> drawable = layout.recipeLayout();
            drawable.drawRecipe(graphics, mouseX, mouseY);
            if (layout.transferButton() != null) layout.transferButton().draw(graphics, mouseX, mouseY, 0.0F);
            Rect2i r = drawable.getRectWithBorder();
            if (mouseX >= r.m_110085_() && mouseX < r.m_110085_() + r.m_110090_()
                    && mouseY >= r.m_110086_() && mouseY < r.m_110086_() + r.m_110091_()) hovered = drawable;
        }
        return Optional.ofNullable(hovered);
    }
}
