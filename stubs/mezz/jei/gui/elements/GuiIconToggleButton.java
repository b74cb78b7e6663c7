// Stand-in for JEI's GuiIconToggleButton: the button field CraftFlow's accessor reads.
package mezz.jei.gui.elements;

import mezz.jei.common.util.ImmutableRect2i;

public abstract class GuiIconToggleButton {
    protected final GuiIconButton button = new GuiIconButton();

    public void updateBounds(ImmutableRect2i area) { button.updateBounds(area); }
}
