/*
 * Models one step of a crafting plan in one of two modes, fixed by the constructor used: a list of
 * alternative crafting recipes with a grid size, or a "spirit" step made of recipe ids, a result
 * stack and input stacks. The spirit flag decides whether getRecipeId and getOptionCount read the
 * recipe list or the id list. A selected index picks one option and is moved only by the cycling
 * and bounds-checked setter methods. A repeat count (at least 1) and a display name travel with
 * the step.
 */
package com.calvaria.craftflow.crafting;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;

public class CraftingStep {
    private final List<CraftingRecipe> recipes;
    private int selectedIndex;
    private final int gridWidth;
    private final int gridHeight;
    private int repeatCount = 1;
    /**
     * Default name; setExecutionName ignores null, so this field is never null.
     */
    private Component executionName = Component.m_237115_("gui.craftflow.plan.special");
    private final boolean spirit;
    /**
     * These three spirit fields hold empty lists and ItemStack.f_41583_ in recipe mode.
     */
    private final java.util.List<ResourceLocation> spiritRecipeIds;
    private final ItemStack spiritResult;
    private final java.util.List<ItemStack> spiritInputs;

    public CraftingStep(CraftingRecipe recipe, int gridWidth, int gridHeight) {
        this.recipes = List.of(recipe);
        this.selectedIndex = 0;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        this.spirit = false;
        this.spiritRecipeIds = java.util.List.of();
        this.spiritResult = ItemStack.f_41583_;
        this.spiritInputs = java.util.List.of();
    }

    public CraftingStep(List<CraftingRecipe> recipes, int gridWidth, int gridHeight) {
        // The list is copied, so later changes to the caller's list do not change the options of
        // this step.
        this.recipes = List.copyOf(recipes);
        this.selectedIndex = 0;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        this.spirit = false;
        this.spiritRecipeIds = java.util.List.of();
        this.spiritResult = ItemStack.f_41583_;
        this.spiritInputs = java.util.List.of();
    }

    public CraftingStep(ResourceLocation spiritRecipeId, ItemStack result) {
        this(spiritRecipeId, result, java.util.List.of());
    }

    public CraftingStep(ResourceLocation spiritRecipeId, ItemStack result, java.util.List<ItemStack> inputs) {
        this(java.util.List.of(spiritRecipeId), result, inputs);
    }

    /**
     * Spirit mode fixes the grid at 3x1 and leaves recipes empty, so getRecipe returns null here;
     * null id or input lists become empty lists.
     */
    public CraftingStep(java.util.List<ResourceLocation> spiritRecipeIds, ItemStack result, java.util.List<ItemStack> inputs) {
        this.recipes = List.of();
        this.selectedIndex = 0;
        this.gridWidth = 3;
        this.gridHeight = 1;
        this.spirit = true;
        this.spiritRecipeIds = spiritRecipeIds == null ? java.util.List.of() : java.util.List.copyOf(spiritRecipeIds);
        this.spiritResult = result;
        this.spiritInputs = inputs == null ? java.util.List.of() : java.util.List.copyOf(inputs);
    }

    public boolean isSpirit() { return spirit; }
    public ResourceLocation getSpiritRecipeId() { return getRecipeId(); }
    public ItemStack getSpiritResult() { return spiritResult; }
    public java.util.List<ItemStack> getSpiritInputs() { return spiritInputs; }

    public CraftingRecipe getRecipe() {
        // Returns null when there are no recipes, which is always the case for spirit steps.
        return (recipes == null || recipes.isEmpty()) ? null : recipes.get(selectedIndex);
    }

    public List<CraftingRecipe> getRecipes() { return recipes; }

    public ResourceLocation getRecipeId() {
        if (spirit) {
            return spiritRecipeIds.isEmpty() ? null : spiritRecipeIds.get(selectedIndex);
        }
        return (recipes == null || recipes.isEmpty()) ? null : recipes.get(selectedIndex).m_6423_();
    }

    public void selectNext() {
        int count = getOptionCount();
        // Wraps around: with 3 options, index 2 moves to 0; with no options nothing changes.
        if (count > 0) selectedIndex = (selectedIndex + 1) % count;
    }

    public void selectPrev() {
        int count = getOptionCount();
        // Adding count before the modulo keeps the result non-negative: index 0 with 3 options
        // gives (0 - 1 + 3) % 3 = 2.
        if (count > 0) selectedIndex = (selectedIndex - 1 + count) % count;
    }

    public int getOptionCount() { return spirit ? spiritRecipeIds.size() : recipes.size(); }

    public int getSelectedIndex() { return selectedIndex; }
    public void setSelectedIndex(int index) {
        // Out-of-range indexes are ignored silently, leaving the current selection.
        if (index >= 0 && index < getOptionCount()) {
            this.selectedIndex = index;
        }
    }

    public int getGridWidth() { return gridWidth; }
    public int getGridHeight() { return gridHeight; }

    public int getRepeatCount() { return repeatCount; }
    /**
     * Values below 1 are raised to 1, so loops over the repeat count run at least once.
     */
    public void setRepeatCount(int count) { this.repeatCount = Math.max(1, count); }
    /**
     * Stops at Integer.MAX_VALUE instead of wrapping to a negative count.
     */
    public void incrementRepeatCount() { if (repeatCount < Integer.MAX_VALUE) repeatCount++; }
    public Component getExecutionName() { return executionName; }
    public void setExecutionName(Component executionName) { if (executionName != null) this.executionName = executionName; }
}
