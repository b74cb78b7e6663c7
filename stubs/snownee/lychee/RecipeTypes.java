// Stand-in for Lychee's RecipeTypes: only what CraftFlow calls.
package snownee.lychee;

import java.util.ArrayList;
import java.util.List;

import snownee.lychee.interaction.BlockInteractingRecipe;
import snownee.lychee.item_inside.ItemInsideRecipe;

public final class RecipeTypes {
    public static final Type<ItemInsideRecipe> ITEM_INSIDE = new Type<>();
    public static final Type<BlockInteractingRecipe> BLOCK_INTERACTING = new Type<>();

    private RecipeTypes() {}

    /** A Lychee recipe type: the loaded recipes of that type (a datapack load adds to the list). */
    public static final class Type<T> {
        private final List<T> recipes = new ArrayList<>();

        public List<T> recipes() { return recipes; }
    }
}
