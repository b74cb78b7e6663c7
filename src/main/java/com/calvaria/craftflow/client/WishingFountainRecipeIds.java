/*
 * Finds the recipe id behind a Wishing Fountain JEI wrapper through reflection. resolve reads the
 * wrapper's inputs, output and language key, then scans the client level's recipes. It looks for
 * one of the expected recipe class whose id fits the key, whose output equals the shown stack, and
 * whose non-empty ingredients accept the shown inputs in order, and returns the first such id.
 */
package com.calvaria.craftflow.client;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

public final class WishingFountainRecipeIds {
    private static final String WRAPPER = "io.github.poisonsheep.wishingfountain.compat.jei.WFRecipeWrapper";
    private static final String RECIPE = "io.github.poisonsheep.wishingfountain.recipe.WFRecipe";

    private WishingFountainRecipeIds() {
    }

    public static boolean isWrapper(@Nullable Object candidate) {
        return candidate != null && WRAPPER.equals(candidate.getClass().getName());
    }

    @Nullable
    public static ResourceLocation resolve(Object wrapper, Minecraft minecraft) {
        // Returns null when the object is not the wrapper class or there is no client level to
        // read recipes from.
        if (!isWrapper(wrapper) || minecraft.f_91073_ == null) {
            return null;
        }
        try {
            Method getInputs = wrapper.getClass().getMethod("getInputs");
            Method getOutput = wrapper.getClass().getMethod("getOutput");
            Method getLangKey = wrapper.getClass().getMethod("getLangKey");
            List<List<ItemStack>> inputStacks = (List<List<ItemStack>>) getInputs.invoke(wrapper);
            ItemStack displayedOutput = (ItemStack) getOutput.invoke(wrapper);
            String langKey = (String) getLangKey.invoke(wrapper);
            // Iteration order decides which recipe wins if several match.
            for (Recipe<?> recipe : (Collection<Recipe<?>>) minecraft.f_91073_.m_7465_().m_44051_()) {
                if (!RECIPE.equals(recipe.getClass().getName()) || !matchesLangKey(recipe.m_6423_(), langKey)) {
                    continue;
                }
                ItemStack output = recipe.m_8043_(minecraft.f_91073_.m_9598_());
                if (!sameOutput(output, displayedOutput) || !matchesInputs(recipe.m_7527_(), inputStacks)) {
                    continue;
                }
                return recipe.m_6423_();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static boolean matchesLangKey(ResourceLocation recipeId, @Nullable String langKey) {
        // A null or empty key accepts any recipe id.
        if (langKey == null || langKey.isEmpty()) {
            return true;
        }
        // Only the last path segment is used: id ns:altar/star has path altar/star and file name
        // star, so the expected key is jei.ns.altar_craft.star.result.
        String path = Paths.get(recipeId.m_135815_()).getFileName().toString();
        String expected = "jei." + recipeId.m_135827_() + ".altar_craft." + path + ".result";
        return langKey.equals(expected);
    }

    private static boolean sameOutput(ItemStack actual, @Nullable ItemStack displayed) {
        // An empty recipe output matches only a null or empty shown stack; otherwise both stacks
        // must satisfy ItemStack.m_150942_.
        if (actual.m_41619_()) {
            return displayed == null || displayed.m_41619_();
        }
        return displayed != null && ItemStack.m_150942_(actual, displayed);
    }

    private static boolean matchesInputs(List<Ingredient> ingredients, @Nullable List<List<ItemStack>> displayedInputs) {
        if (displayedInputs == null) {
            return false;
        }
        // Ingredients for which m_43947_ is true are dropped first. The rest must line up
        // one-to-one and in order with the shown slot lists.
        List<Ingredient> expected = ingredients.stream().filter(ingredient -> !ingredient.m_43947_()).toList();
        if (expected.size() != displayedInputs.size()) {
            return false;
        }
        for (int index = 0; index < expected.size(); index++) {
            List<ItemStack> displayedStacks = displayedInputs.get(index);
            // A slot matches when any shown alternative passes the ingredient's test; a null slot
            // list fails.
            if (displayedStacks == null || displayedStacks.stream().noneMatch(expected.get(index)::test)) {
                return false;
            }
        }
        return true;
    }
}
