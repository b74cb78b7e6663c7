// Stand-in for JEI's RecipeTransferButton: the fields CraftFlow's mixin shadows and the draw method
// it injects into. update() is when JEI has checked the transfer for the open menu.
package mezz.jei.gui.recipes;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.gui.elements.GuiIconToggleButton;
import net.minecraft.client.gui.GuiGraphics;

public class RecipeTransferButton extends GuiIconToggleButton {
    private final IRecipeLayoutDrawable<?> recipeLayout;
    private IRecipeTransferError recipeTransferError;
    private boolean initialized;

    public RecipeTransferButton(IRecipeLayoutDrawable<?> recipeLayout) { this.recipeLayout = recipeLayout; }

    public void update(IRecipeTransferError error) {
        this.recipeTransferError = error;
        this.initialized = true;
    }

    public boolean isInitialized() { return initialized; }

    /**
     * Draws nothing in this stub, unlike JEI's button, which draws its icon.
     */
    public void draw(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {}
}
