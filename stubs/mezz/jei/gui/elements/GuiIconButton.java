// Stand-in for JEI's GuiIconButton: only what CraftFlow calls. The owner places it each frame.
package mezz.jei.gui.elements;

import mezz.jei.common.util.ImmutableRect2i;

public class GuiIconButton {
    private ImmutableRect2i area = ImmutableRect2i.EMPTY;

    public ImmutableRect2i getArea() { return area; }

    public void updateBounds(ImmutableRect2i area) { this.area = area; }
}
