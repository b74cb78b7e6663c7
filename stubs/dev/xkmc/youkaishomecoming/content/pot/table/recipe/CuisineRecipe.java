// Stand-in for Youkai's Homecoming's cuisine board recipe: a base item, then custom ingredients, in order.
package dev.xkmc.youkaishomecoming.content.pot.table.recipe;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

public class CuisineRecipe implements Recipe<Container> {
    public static final RecipeType<CuisineRecipe> TYPE = RecipeType.simple(new ResourceLocation("youkaishomecoming", "cuisine"));
    private final ResourceLocation id, base;
    private final List<Ingredient> custom;
    private final ItemStack result;

    public CuisineRecipe(ResourceLocation id, ResourceLocation base, List<Ingredient> custom, ItemStack result) {
        this.id = id;
        this.base = base;
        this.custom = custom;
        this.result = result;
    }

    public ResourceLocation base() { return base; }
    public List<Ingredient> getCustomIngredients() { return custom; }

    /** The board's order: the base item first, then the custom ingredients. */
    public List<Ingredient> sequence() {
        List<Ingredient> all = new ArrayList<>();
        all.add(Ingredient.m_43929_(ForgeRegistries.ITEMS.getValue(base)));
        all.addAll(custom);
        return all;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result.m_41777_(); }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
