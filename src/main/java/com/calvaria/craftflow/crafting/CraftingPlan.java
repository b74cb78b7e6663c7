package com.calvaria.craftflow.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * A planned craft: the final result stack and the steps that make it, in execution order.
 */
public class CraftingPlan {
    private final ItemStack result;
    private final List<CraftingStep> steps = new ArrayList<>();

    public CraftingPlan(ItemStack result) {
        this.result = result;
    }

    public ItemStack getResult() {
        return result;
    }

    /**
     * Steps run in the order they are added.
     */
    public void addStep(CraftingStep step) {
        steps.add(step);
    }

    /**
     * Returns the live list, so changes made through it change the plan.
     */
    public List<CraftingStep> getSteps() {
        return steps;
    }
}
