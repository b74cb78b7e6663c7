// Stand-in for Eidolon's CrucibleRecipe: only what CraftFlow calls.
package elucent.eidolon.recipe;

import java.util.ArrayList;
import java.util.List;

import elucent.eidolon.common.tile.CrucibleTileEntity;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

/** Crucible recipe: in order, each step's items go into the boiling crucible and it is stirred so often. */
public class CrucibleRecipe implements Recipe<Container> {
    public static final RecipeType<CrucibleRecipe> TYPE = RecipeType.simple(new ResourceLocation("eidolon", "crucible"));

    public static class Step {
        public final int stirs;
        public final List<Ingredient> matches;

        public Step(int stirs, List<Ingredient> matches) {
            this.stirs = stirs;
            this.matches = matches;
        }
    }

    private final ResourceLocation id;
    private final List<Step> steps;
    private final ItemStack result;

    public CrucibleRecipe(ResourceLocation id, List<Step> steps, ItemStack result) {
        this.id = id;
        this.steps = steps;
        this.result = result;
    }

    public ItemStack getResult() { return result; }
    public List<Step> getSteps() { return steps; }

    /** Same number of steps; each with the same stirs and its items matching its ingredients one to one. */
    public boolean matches(List<CrucibleTileEntity.CrucibleStep> done) {
        if (done.size() != steps.size()) return false;
        for (int i = 0; i < steps.size(); i++) {
            Step step = steps.get(i);
            List<ItemStack> left = new ArrayList<>(done.get(i).getContents());
            if (done.get(i).getStirs() != step.stirs || left.size() != step.matches.size()) return false;
            for (Ingredient ingredient : step.matches) {
                int at = 0;
                while (at < left.size() && !ingredient.test(left.get(at))) at++;
                if (at == left.size()) return false;
                left.remove(at);
            }
        }
        return true;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
