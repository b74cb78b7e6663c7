// Stand-in for JEI's FocusGroup: only what CraftFlow calls.
package mezz.jei.library.focus;

import mezz.jei.api.recipe.IFocusGroup;

public final class FocusGroup implements IFocusGroup {
    public static final FocusGroup EMPTY = new FocusGroup();

    private FocusGroup() {}

    @Override
    public boolean isEmpty() { return true; }
}
