// Stand-in for Youkai's Homecoming pot recipes: what CraftFlow reads (ingredients, result, time, container).
package dev.xkmc.youkaishomecoming.content.pot.base;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public abstract class BasePotRecipe implements Recipe<Container> {
    public static final RecipeType<BasePotRecipe> TYPE = RecipeType.simple(new ResourceLocation("youkaishomecoming", "pot"));
    private final ResourceLocation id;
    protected final List<Ingredient> ingredients;
    protected final ItemStack result;
    protected final ItemStack defaultContainer;
    protected final int time;

    protected BasePotRecipe(ResourceLocation id, List<Ingredient> ingredients, ItemStack result, ItemStack container, int time) {
        this.id = id;
        this.ingredients = ingredients;
        this.result = result;
        this.defaultContainer = container;
        this.time = time;
    }

    /** Each ingredient taken by a distinct stack of the given ones (container stacks aside). */
    public boolean matchesItems(List<ItemStack> stacks) {
        List<ItemStack> left = new ArrayList<>(stacks.stream().filter(s -> !s.m_41619_()).toList());
        for (Ingredient ingredient : ingredients) {
            ItemStack hit = left.stream().filter(ingredient::test).findFirst().orElse(null);
            if (hit == null) return false;
            left.remove(hit);
        }
        return left.isEmpty();
    }

    public ItemStack getContainer() { return defaultContainer.m_41777_(); }
    public int time() { return time; }
    @Override public NonNullList<Ingredient> m_7527_() { NonNullList<Ingredient> list = NonNullList.m_122779_(); list.addAll(ingredients); return list; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result.m_41777_(); }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
