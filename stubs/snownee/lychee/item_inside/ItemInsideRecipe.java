// Stand-in for Lychee's ItemInsideRecipe: only what CraftFlow calls.
package snownee.lychee.item_inside;

import net.minecraft.advancements.critereon.BlockPredicate;
import net.minecraft.advancements.critereon.MinMaxBounds;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;

import snownee.lychee.core.post.PostAction;
import snownee.lychee.core.recipe.LycheeRecipe;

public class ItemInsideRecipe extends LycheeRecipe {
    private static final RecipeType<?> TYPE = type("item_inside");

    public ItemInsideRecipe(ResourceLocation id, Ingredient input, BlockPredicate block, PostAction... actions) {
        super(id, input, block, actions);
    }

    public MinMaxBounds.Ints getMaxRepeats() { return MinMaxBounds.Ints.f_55364_; }

    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
