// Stand-in for Wizards Reborn's WissenCrystallizerRecipe: only what CraftFlow calls.
package mod.maxbogomol.wizards_reborn.common.recipe;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public class WissenCrystallizerRecipe implements Recipe<Container> {
    public static final RecipeType<WissenCrystallizerRecipe> TYPE = RecipeType.simple(new ResourceLocation("wizards_reborn", "wissen_crystallizer"));
    private final ResourceLocation id;
    private final ItemStack result;
    private final int wissen;
    private final NonNullList<Ingredient> ingredients;

    public WissenCrystallizerRecipe(ResourceLocation id, ItemStack result, int wissen, Ingredient... ingredients) {
        this.id = id; this.result = result; this.wissen = wissen;
        this.ingredients = NonNullList.m_122783_(Ingredient.f_43901_, ingredients);
    }

    public int getWissen() { return wissen; }
    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
