// Stand-in for Touhou Little Maid's JEI AltarRecipeWrapper: only what CraftFlow calls.
package com.github.tartaricacid.touhoulittlemaid.compat.jei.altar;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class AltarRecipeWrapper {
    private final List<List<ItemStack>> inputs = new ArrayList<>();
    private final ItemStack output;
    private final float powerCost;
    private final String description;

    public AltarRecipeWrapper(List<Ingredient> ingredients, ItemStack output, float powerCost, String description) {
        for (Ingredient ingredient : ingredients) if (!ingredient.m_43947_()) inputs.add(List.of(ingredient.m_43908_()));
        this.output = output;
        this.powerCost = powerCost;
        this.description = description;
    }

    public List<List<ItemStack>> getInputs() { return inputs; }
    public ItemStack getOutput() { return output; }
    public float getPowerCost() { return powerCost; }
}
