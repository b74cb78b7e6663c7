// Stand-in for JEI's IRecipeLayoutDrawable: only what CraftFlow calls.
package mezz.jei.api.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;

public interface IRecipeLayoutDrawable<R> {
    R getRecipe();
    Rect2i getRectWithBorder();
    void setPosition(int x, int y);
    void tick();
    void drawRecipe(GuiGraphics graphics, int mouseX, int mouseY);
    void drawOverlays(GuiGraphics graphics, int mouseX, int mouseY);
}
