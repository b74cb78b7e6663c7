/*
 * Lazily builds and caches two lookups keyed by output Item: the level's crafting recipes, and
 * special entries collected from SpecialRecipePluginRegistry. Each cache remembers the
 * RecipeManager instance it was built from and is rebuilt when the level hands out a different
 * instance, or after invalidateIndex clears it. Every cache field is volatile and written only
 * while holding the class lock. Reads first take an unlocked fast path, then recheck under the
 * lock. The planning methods are thin wrappers that forward to CraftingResolver with null
 * preferences or a null missing list. The remaining helpers read player inventory slots to count
 * items, copy stacks or test ingredients for tag data.
 */
package com.calvaria.craftflow.crafting;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.server.SpecialRecipePluginRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class CraftingPlanManager {
        // 物品输出 -> 该物品所有可用配方的索引
        private static volatile Map<Item, List<CraftingRecipe>> recipeIndex;
        private static volatile List<CraftingRecipe> recipeList;
        /**
         * Compared by identity, so a different RecipeManager instance invalidates the cached index
         * even if its recipes are equal.
         */
        private static volatile RecipeManager indexedRecipeManager;

        public record SpecialRecipeEntry(ResourceLocation recipeId, ItemStack output, List<ItemStack> inputs,
                                              List<IngredientRequirement> requirements) {
                /**
                 * Derives one IngredientRequirement per input stack, in the same order, using
                 * Stream.toList, which yields an unmodifiable list.
                 */
                public SpecialRecipeEntry(ResourceLocation recipeId, ItemStack output, List<ItemStack> inputs) {
                        this(recipeId, output, inputs, inputs.stream().map(IngredientRequirement::of).toList());
                }
        }

        /**
         * The map returned here is the cached instance itself, so any change a caller makes to it
         * or to its lists is seen by every later caller until the next rebuild.
         */
        public static Map<Item, List<CraftingRecipe>> getRecipeIndexForLevel(Level level) {
                RecipeManager recipeManager = level.m_7465_();
                // Fast path without locking; the manager is read before the index, which is written
                // before it, so a matching manager never pairs with an older index. The volatile
                // fields are reread under the lock below because another thread may have rebuilt in
                // between.
                Map<Item, List<CraftingRecipe>> index = indexedRecipeManager == recipeManager ? recipeIndex : null;
                if(index != null) return index;

                synchronized(CraftingPlanManager.class) {
                        index = recipeIndex;
                        if(index != null && indexedRecipeManager == recipeManager) return index;

                        long start = System.currentTimeMillis();
                        Map<Item, List<CraftingRecipe>> newIndex = new HashMap<>();
                        // The recipe list is copied into a new ArrayList before the loop, and that
                        // copy is stored in recipeList.
                        List<CraftingRecipe> newList = new ArrayList<>(recipeManager.m_44013_(RecipeType.f_44107_));
                        for(CraftingRecipe recipe : newList) {
                                ItemStack output = recipe.m_8043_(level.m_9598_());
                                // Recipes whose m_8043_ result satisfies m_41619_ are left out of
                                // the index, so getAlternatives cannot return them.
                                if(output.m_41619_()) continue;
                                // Several recipes with the same output Item share one list, kept
                                // in the manager's iteration order.
                                newIndex.computeIfAbsent(output.m_41720_(), k -> new ArrayList<>()).add(recipe);
                        }
                        recipeList = newList;
                        recipeIndex = newIndex;
                        indexedRecipeManager = recipeManager;
                        // The elapsed time is used only for the log line.
                        long duration = System.currentTimeMillis() - start;
                        CraftFlow.LOGGER.info("[RecipeIndex] built {} recipes, {} items in {}ms",
                                        newList.size(), newIndex.size(), duration);
                        return newIndex;
                }
        }

        /**
         * Clearing the remembered managers as well forces a rebuild on the next lookup, even if
         * the level still returns the same RecipeManager.
         */
        public static void invalidateIndex() {
                synchronized(CraftingPlanManager.class) {
                        recipeIndex = null;
                        recipeList = null;
                        indexedRecipeManager = null;
                        specialRecipeIndex = null;
                        specialIndexedRecipeManager = null;
                }
                // This runs after the lock is released.
                CraftingResolver.invalidateCatalog();
        }

        // 物品输出 -> 该物品所有插件并入的 special recipe 索引
        private static volatile Map<Item, List<SpecialRecipeEntry>> specialRecipeIndex;
        /**
         * Typed as Object but only ever assigned a RecipeManager, and compared by identity as in
         * the crafting cache.
         */
        private static volatile Object specialIndexedRecipeManager;
        /**
         * Same double-checked rebuild as the crafting index, keyed on the RecipeManager identity.
         */
        public static Map<Item, List<SpecialRecipeEntry>> getSpecialRecipeIndex(Level level) {
                RecipeManager recipeManager = level.m_7465_();
                // The manager is read before the index, as in the crafting index's fast path.
                Map<Item, List<SpecialRecipeEntry>> index = specialIndexedRecipeManager == recipeManager ? specialRecipeIndex : null;
                if(index != null) return index;
                synchronized(CraftingPlanManager.class) {
                        index = specialRecipeIndex;
                        if(index != null && specialIndexedRecipeManager == recipeManager) return index;
                        Map<Item, List<SpecialRecipeEntry>> newIndex = new HashMap<>();
                        // Entries from every registered plugin are collected again on each
                        // rebuild, so plugin changes only show up after invalidation or a new
                        // manager.
                        for(SpecialRecipeEntry entry : SpecialRecipePluginRegistry.collectEntries(level)) {
                                if(entry.output().m_41619_()) continue;
                                newIndex.computeIfAbsent(entry.output().m_41720_(), k -> new ArrayList<>()).add(entry);
                        }
                        // The index is written before the manager, which matches the manager-first
                        // read in the fast path.
                        specialRecipeIndex = newIndex;
                        specialIndexedRecipeManager = recipeManager;
                        return newIndex;
                }
        }

        /**
         * Linear scan over every special entry; if two entries share an ID, the first one in
         * HashMap iteration order wins, and null means no match. This call can also trigger a
         * rebuild.
         */
        public static SpecialRecipeEntry findSpecialRecipe(ResourceLocation recipeId, Level level) {
                for(List<SpecialRecipeEntry> entries : getSpecialRecipeIndex(level).values()) {
                        for(SpecialRecipeEntry entry : entries) {
                                if(entry.recipeId().equals(recipeId)) return entry;
                        }
                }
                return null;
        }

        /**
         * Succeeds only for a CraftingRecipe whose plan is non-null and has at least one step; any
         * other Recipe type always returns false.
         */
        public static boolean canCraft(Recipe<?> recipe, Inventory inventory, Level level) {
                if(recipe instanceof CraftingRecipe cr) {
                        Map<Item, Integer> items = countInventory(inventory);
                        CraftingPlan plan = createPlan(cr, items, level);
                        return plan != null && !plan.getSteps().isEmpty();
                }
                return false;
        }

        /**
         * The onPath argument is ignored; only missing is forwarded to the resolver.
         */
        public static CraftingPlan createPlan(CraftingRecipe recipe, Map<Item, Integer> available, Level level, List<String> missing,
                                                      List<String> onPath) {
                return CraftingResolver.createPlan(recipe, available, level, null, missing);
        }

        public static CraftingPlan createPlan(CraftingRecipe recipe, Map<Item, Integer> available, Level level) {
                return CraftingResolver.createPlan(recipe, available, level, null, null);
        }

        public static CraftingPlan createPlanFromStacks(CraftingRecipe recipe, List<ItemStack> available, Level level) {
                return CraftingResolver.createPlanFromStacks(recipe, available, level, null, null);
        }

        public static CraftingPlan createPlanFromStacks(CraftingRecipe recipe, List<ItemStack> available, Level level,
                                                        List<String> missing) {
                return CraftingResolver.createPlanFromStacks(recipe, available, level, null, missing);
        }

        /**
         * The preference map goes from an output item's registry key to a recipe ID, which is the
         * shape buildPreferredRecipes produces.
         */
        public static CraftingPlan createPlanWithPreferences(CraftingRecipe recipe, Map<Item, Integer> available, Level level,
                                                             Map<ResourceLocation, ResourceLocation> prefs) {
                return CraftingResolver.createPlan(recipe, available, level, prefs, null);
        }

        public static CraftingPlan createPlanWithPreferencesFromStacks(CraftingRecipe recipe, List<ItemStack> available,
                                                                       Level level,
                                                                       Map<ResourceLocation, ResourceLocation> prefs) {
                return CraftingResolver.createPlanFromStacks(recipe, available, level, prefs, null);
        }

        /**
         * A crafting recipe from the manager takes priority over a special entry with the same ID.
         * IDs that resolve to neither, or whose output fails the m_41619_ check or has no registry
         * key, are skipped. When two IDs produce the same item, the later one in the list wins:
         * for example, [a, b] both making planks gives {planks -> b}.
         */
        public static Map<ResourceLocation, ResourceLocation> buildPreferredRecipes(List<ResourceLocation> recipeIds,
                                                                                   Level level) {
                RecipeManager recipeManager = level.m_7465_();
                Map<ResourceLocation, ResourceLocation> prefs = new HashMap<>();
                // Flattens the special index into a map from ID to entry; a repeated ID keeps the
                // last entry seen.
                Map<ResourceLocation, SpecialRecipeEntry> specialIds = new HashMap<>();
                for(List<SpecialRecipeEntry> entries : getSpecialRecipeIndex(level).values()) {
                        for(SpecialRecipeEntry entry : entries) {
                                specialIds.put(entry.recipeId(), entry);
                        }
                }
                for(ResourceLocation recipeId : recipeIds) {
                        Recipe<?> recipe = recipeManager.m_44043_(recipeId).orElse(null);
                        ItemStack output = ItemStack.f_41583_;
                        if(recipe instanceof CraftingRecipe cr) {
                                output = cr.m_8043_(level.m_9598_());
                        } else {
                                SpecialRecipeEntry special = specialIds.get(recipeId);
                                if(special != null) output = special.output();
                        }
                        if(output.m_41619_()) continue;
                        ResourceLocation outKey = ForgeRegistries.ITEMS.getKey(output.m_41720_());
                        if(outKey != null) prefs.put(outKey, recipeId);
                }
                return prefs;
        }

        /**
         * Plans against an empty inventory map. If the resolver returns null, the preview falls
         * back to a single step crafting the target recipe itself.
         */
        public static CraftingPlan createPreviewPlan(CraftingRecipe recipe, Level level) {
                CraftFlow.LOGGER.info("[preview] target={}", recipe.m_6423_());
                CraftingPlan plan = CraftingResolver.createPlan(recipe, Collections.emptyMap(), level, null, null);
                if(plan != null) {
                        CraftFlow.LOGGER.info("[preview] result: {} steps", plan.getSteps().size());
                        return plan;
                }
                CraftingPlan fallback = new CraftingPlan(recipe.m_8043_(level.m_9598_()));
                // The fallback step is sized from CraftingGridSize: the shaped dimensions, or the
                // estimate from the ingredient count.
                int[] dimensions = CraftingGridSize.of(recipe);
                fallback.addStep(new CraftingStep(recipe, dimensions[0], dimensions[1]));
                return fallback;
        }

        /**
         * The indexed list is returned directly, so it is shared cache state. When there is no
         * entry, an immutable single-element list holding the target is returned instead.
         */
        public static List<CraftingRecipe> getAlternatives(CraftingRecipe target, Level level) {
                Item output = target.m_8043_(level.m_9598_()).m_41720_();
                List<CraftingRecipe> alternatives = getRecipeIndexForLevel(level).get(output);
                if(alternatives == null || alternatives.isEmpty()) return List.of(target);
                return alternatives;
        }

        /**
         * Counts are keyed only by Item, so stacks of one item with different tag data are summed
         * together; for example, 10 and 5 of the same item give 15.
         */
        public static Map<Item, Integer> countInventory(Inventory playerInv) {
                Map<Item, Integer> counts = new HashMap<>();
                for(int i = 0; i < playerInv.m_6643_(); i++) {
                        ItemStack stack = playerInv.m_8020_(i);
                        if(stack.m_41619_()) continue;
                        counts.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
                }
                return counts;
        }

        /**
         * Unlike countInventory, one m_41777_ result is kept per occupied slot, in slot order,
         * instead of merging counts by Item.
         */
        public static List<ItemStack> listInventoryStacks(Inventory playerInv) {
                List<ItemStack> stacks = new ArrayList<>();
                for(int i = 0; i < playerInv.m_6643_(); i++) {
                        ItemStack s = playerInv.m_8020_(i);
                        if(s.m_41619_()) continue;
                        stacks.add(s.m_41777_());
                }
                return stacks;
        }

        /**
         * True as soon as one sample passes both checks; an ingredient with no samples returns
         * false.
         */
        public static boolean isIngredientNbtExact(Ingredient ingredient) {
                for(ItemStack sample : ingredient.m_43908_()) {
                        if(!sample.m_41619_() && sample.m_41782_()) return true;
                }
                return false;
        }

        /**
         * Ingredients that the grid-size code would not count (m_43947_) are skipped. Unlike
         * isIngredientNbtExact, the samples here are not filtered by m_41619_.
         */
        public static boolean hasNbtIngredient(CraftingRecipe recipe) {
                for(Ingredient ing : recipe.m_7527_()) {
                        if(ing.m_43947_()) continue;
                        for(ItemStack sample : ing.m_43908_()) {
                                if(sample.m_41782_()) return true;
                        }
                }
                return false;
        }

        // 仅当背包中匹配该原料的物品全部带 NBT 时返回 true
        public static boolean hasNbtMatch(Ingredient ingredient, Inventory playerInv) {
                // Both flags are needed because no matching stacks at all must also give false,
                // not true.
                boolean hasAny = false;
                boolean hasNonNbt = false;
                for(int i = 0; i < playerInv.m_6643_(); i++) {
                        ItemStack stack = playerInv.m_8020_(i);
                        if(stack.m_41619_() || !ingredient.test(stack)) continue;
                        if(!stack.m_41782_()) {
                                hasNonNbt = true;
                                // The first matching stack without tag data decides the result, so
                                // slots [tagged, untagged] that both match give false.
                                break;
                        }
                        hasAny = true;
                }
                return hasAny && !hasNonNbt;
        }
}
