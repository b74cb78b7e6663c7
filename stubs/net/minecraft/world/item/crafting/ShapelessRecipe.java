// Stand-in for Minecraft's ShapelessRecipe: every ingredient matched by a distinct filled slot.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(ResourceLocation id, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.id = id;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }

    @Override public boolean m_5818_(CraftingContainer grid, Level level) {
        List<ItemStack> filled = new ArrayList<>();
        for (int i = 0; i < grid.m_6643_(); i++) if (!grid.m_8020_(i).m_41619_()) filled.add(grid.m_8020_(i));
        return filled.size() == ingredients.size() && assign(0, filled, new boolean[filled.size()]);
    }

    /**
     * Pairs ingredients with slots by backtracking, where Minecraft uses StackedContents or
     * Forge's RecipeMatcher.
     */
    private boolean assign(int index, List<ItemStack> filled, boolean[] used) {
        if (index == ingredients.size()) return true;
        for (int i = 0; i < filled.size(); i++) {
            if (used[i] || !ingredients.get(index).test(filled.get(i))) continue;
            used[i] = true;
            if (assign(index + 1, filled, used)) return true;
            used[i] = false;
        }
        return false;
    }
}
