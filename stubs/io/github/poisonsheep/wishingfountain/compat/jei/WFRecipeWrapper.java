// Stand-in for Wishing Fountain's JEI WFRecipeWrapper: only what CraftFlow calls (by reflection).
package io.github.poisonsheep.wishingfountain.compat.jei;

import io.github.poisonsheep.wishingfountain.recipe.WFRecipe;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class WFRecipeWrapper {
    private final List<List<ItemStack>> inputs = new ArrayList<>();
    private final ItemStack output;
    private final String langKey;

    public WFRecipeWrapper(WFRecipe recipe, RegistryAccess access) {
        for (Ingredient ingredient : recipe.m_7527_()) if (!ingredient.m_43947_()) inputs.add(List.of(ingredient.m_43908_()));
        this.output = recipe.m_8043_(access).m_41777_();
        this.langKey = "jei." + recipe.m_6423_().m_135827_() + ".altar_craft." + Paths.get(recipe.m_6423_().m_135815_()).getFileName() + ".result";
    }

    public List<List<ItemStack>> getInputs() { return inputs; }
    public ItemStack getOutput() { return output; }
    public String getLangKey() { return langKey; }
}
