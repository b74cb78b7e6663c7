// Stand-in for Lychee's recipe base: only what CraftFlow calls.
package snownee.lychee.core.recipe;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.advancements.critereon.BlockPredicate;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

import snownee.lychee.core.post.PostAction;

public abstract class LycheeRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
    private final BlockPredicate block;
    private final List<PostAction> actions;
    private final List<Object> conditions = new ArrayList<>();

    protected LycheeRecipe(ResourceLocation id, Ingredient input, BlockPredicate block, PostAction... actions) {
        this.id = id;
        ingredients.add(input);
        this.block = block;
        this.actions = List.of(actions);
    }

    public BlockPredicate getBlock() { return block; }

    public Stream<PostAction> getPostActions() { return actions.stream(); }

    public Stream<PostAction> getAllActions() { return actions.stream(); }

    public List<Object> getConditions() { return conditions; }

    @Override public ResourceLocation m_6423_() { return id; }

    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }

    @Override public ItemStack m_8043_(RegistryAccess access) { return ItemStack.f_41583_; }

    protected static RecipeType<?> type(String path) { return RecipeType.simple(new ResourceLocation("lychee", path)); }
}
