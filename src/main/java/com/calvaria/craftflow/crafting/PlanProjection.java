/*
 * Replays a plan against a ledger built from the starting inventory and returns the grid contents
 * of each recipe step's first repetition, concatenated in step order. Every repetition consumes
 * one matching item per non-empty slot, returns remainders and adds the recipe output, so later
 * steps see what earlier ones produced. Spirit steps consume their inputs and add their result but
 * add no slots to the returned list.
 */
package com.calvaria.craftflow.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

public final class PlanProjection {
    private PlanProjection() {}

    public static List<ItemStack> project(CraftingPlan plan, List<ItemStack> initialInventory, Level level) {
        InventoryLedger ledger = new InventoryLedger(initialInventory);
        List<ItemStack> first = new ArrayList<>();

        for (CraftingStep step : plan.getSteps()) {
            // getRepeatCount is at least 1, so every step runs at least once.
            for (int repeat = 0; repeat < step.getRepeatCount(); repeat++) {
                if (step.isSpirit()) {
                    for (ItemStack input : step.getSpiritInputs()) {
                        if (!input.m_41619_()) {
                            // The boolean result is ignored; on a shortfall whatever matched is
                            // still consumed and the result is still added.
                            ledger.consumeMatching(Ingredient.m_43927_(input), input.m_41613_());
                        }
                    }
                    ledger.add(step.getSpiritResult());
                    continue;
                }

                CraftingRecipe recipe = step.getRecipe();
                if (recipe == null) {
                    continue;
                }

                // One slot per grid cell, e.g. 3x3 gives 9 and 2x2 gives 4; Math.max keeps a
                // zero-sized grid at one slot.
                int gridSize = Math.max(1, step.getGridWidth() * step.getGridHeight());
                List<Ingredient> ingredients = recipe.m_7527_();
                List<ItemStack> consumed = new ArrayList<>();

                for (int index = 0; index < gridSize; index++) {
                    // Cells beyond the recipe's ingredient list count as empty slots.
                    Ingredient ingredient = index < ingredients.size() ? ingredients.get(index) : Ingredient.f_43901_;
                    if (ingredient == null || ingredient.m_43947_()) {
                        if (repeat == 0) {
                            first.add(ItemStack.f_41583_);
                        }
                        continue;
                    }

                    List<ItemStack> consumedStack = new ArrayList<>(1);
                    // Asks for one item and records the stack actually taken, so its tag shows in
                    // the projected grid.
                    if (ledger.consumeMatching(ingredient, 1, consumedStack) && !consumedStack.isEmpty()) {
                        ItemStack taken = consumedStack.get(0).m_255036_(1);
                        if (repeat == 0) {
                            first.add(taken);
                        }
                        consumed.add(taken);
                    } else {
                        if (repeat == 0) {
                            ItemStack[] stacks = ingredient.m_43908_();
                            // When nothing matches, the first option is shown as a placeholder but
                            // is not consumed and produces no remainder.
                            first.add(stacks.length == 0 ? ItemStack.f_41583_ : stacks[0].m_255036_(1));
                        }
                    }
                }

                // Remainders go back before the output is added, and both happen even when some
                // slots could not be filled.
                addRemainders(consumed, ledger);
                ledger.add(recipe.m_8043_(level.m_9598_()));
            }
        }

        return first;
    }

    private static void addRemainders(List<ItemStack> consumed, InventoryLedger ledger) {
        for (ItemStack stack : consumed) {
            try {
                ItemStack remainder = stack.getCraftingRemainingItem();
                if (!remainder.m_41619_()) {
                    // A Throwable thrown while getting a remainder is ignored, and that stack adds
                    // nothing; a remainder is sized to the consumed stack's count.
                    ledger.add(remainder.m_255036_(stack.m_41613_()));
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
