// Stand-in for Wizards Reborn's ArcaneIteratorRecipe: only what CraftFlow calls.
package mod.maxbogomol.wizards_reborn.common.recipe;

import mod.maxbogomol.wizards_reborn.api.arcaneenchantment.ArcaneEnchantment;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;

public class ArcaneIteratorRecipe implements Recipe<Container> {
    public static final RecipeType<ArcaneIteratorRecipe> TYPE = RecipeType.simple(new ResourceLocation("wizards_reborn", "arcane_iterator"));
    private final ResourceLocation id;
    private final ItemStack result;
    private final int wissen;
    private final Enchantment enchantment;
    private final ArcaneEnchantment arcaneEnchantment;
    private final NonNullList<Ingredient> ingredients;

    /** The first ingredient is the centre item (unless an enchantment is applied to a book). */
    public ArcaneIteratorRecipe(ResourceLocation id, ItemStack result, int wissen, Enchantment enchantment,
                                ArcaneEnchantment arcaneEnchantment, Ingredient... ingredients) {
        this.id = id; this.result = result; this.wissen = wissen;
        this.enchantment = enchantment; this.arcaneEnchantment = arcaneEnchantment;
        this.ingredients = NonNullList.m_122783_(Ingredient.f_43901_, ingredients);
    }

    public boolean hasEnchantment() { return enchantment != null; }
    public boolean hasArcaneEnchantment() { return arcaneEnchantment != null; }
    public Enchantment getEnchantment() { return enchantment; }
    public ArcaneEnchantment getArcaneEnchantment() { return arcaneEnchantment; }
    public int getWissen() { return wissen; }

    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
