// Stand-in for Lychee's BlockInteractingRecipe: only what CraftFlow calls.
package snownee.lychee.interaction;

import net.minecraft.advancements.critereon.BlockPredicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;

import snownee.lychee.core.post.PostAction;
import snownee.lychee.core.recipe.LycheeRecipe;

public class BlockInteractingRecipe extends LycheeRecipe {
    private static final RecipeType<?> TYPE = type("block_interacting");

    public BlockInteractingRecipe(ResourceLocation id, Ingredient input, BlockPredicate block, PostAction... actions) {
        super(id, input, block, actions);
    }

    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
