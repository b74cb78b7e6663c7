// Stand-in for JEI's IFocusGroup: a type CraftFlow passes along.
package mezz.jei.api.recipe;

public interface IFocusGroup {
    boolean isEmpty();
}
