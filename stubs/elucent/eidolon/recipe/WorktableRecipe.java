// Stand-in for Eidolon's WorktableRecipe: only what CraftFlow calls.
package elucent.eidolon.recipe;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

/** Worktable recipe: a 3x3 core grid and 4 outer slots, each slot matched in place. */
public class WorktableRecipe implements Recipe<Container> {
    public static final RecipeType<WorktableRecipe> TYPE = RecipeType.simple(new ResourceLocation("eidolon", "worktable"));
    private final ResourceLocation id;
    private final Ingredient[] core;
    private final Ingredient[] outer;
    private final ItemStack result;

    public WorktableRecipe(ResourceLocation id, Ingredient[] core, Ingredient[] outer, ItemStack result) {
        this.id = id;
        this.core = core;
        this.outer = outer;
        this.result = result;
    }

    public ItemStack getResult() { return result; }
    public Ingredient[] getCore() { return core; }
    public Ingredient[] getOuter() { return outer; }

    public boolean matches(Container coreInv, Container outerInv) {
        return matches(core, coreInv) && matches(outer, outerInv);
    }

    private static boolean matches(Ingredient[] ingredients, Container inv) {
        for (int i = 0; i < inv.m_6643_(); i++) {
            Ingredient ingredient = i < ingredients.length ? ingredients[i] : null;
            ItemStack stack = inv.m_8020_(i);
            if (ingredient == null || ingredient.m_43947_() ? !stack.m_41619_() : !ingredient.test(stack)) return false;
        }
        return true;
    }

    public NonNullList<ItemStack> getRemainingItems(Container coreInv, Container outerInv) {
        NonNullList<ItemStack> remainders = NonNullList.m_122780_(coreInv.m_6643_() + outerInv.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < coreInv.m_6643_(); i++) remainders.set(i, coreInv.m_8020_(i).getCraftingRemainingItem());
        for (int i = 0; i < outerInv.m_6643_(); i++) remainders.set(coreInv.m_6643_() + i, outerInv.m_8020_(i).getCraftingRemainingItem());
        return remainders;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
