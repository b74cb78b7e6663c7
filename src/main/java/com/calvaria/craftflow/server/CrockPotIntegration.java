/*
 * Starts a CrockPot cooking recipe for a player. findCombination works out, once per recipe, four
 * ingredient groups whose combined food values make that recipe the only top-priority match, and
 * combination caches the result by recipe identity. createEntry exposes those groups as a plan
 * entry. execute finds a bound or nearby pot of high enough level and draws one item per
 * ingredient slot plus enough fuel from the player's inventory, backpacks and network. It then
 * confirms the pot's own wrapper selects only this recipe and registers an expectation on output
 * slot 5; a failure after drawing starts undoes the pot changes and returns every recorded stack
 * to storage.
 */
package com.calvaria.craftflow.server;

import com.sihenzhang.crockpot.base.FoodCategory;
import com.sihenzhang.crockpot.base.FoodValues;
import com.sihenzhang.crockpot.block.entity.CrockPotBlockEntity;
import com.sihenzhang.crockpot.recipe.FoodValuesDefinition;
import com.sihenzhang.crockpot.recipe.cooking.CrockPotCookingRecipe;
import com.sihenzhang.crockpot.recipe.cooking.requirement.IRequirement;
import com.sihenzhang.crockpot.recipe.cooking.requirement.RequirementCategoryMin;
import com.sihenzhang.crockpot.recipe.cooking.requirement.RequirementCategoryMinExclusive;
import com.sihenzhang.crockpot.recipe.cooking.requirement.RequirementCombinationAnd;
import com.sihenzhang.crockpot.recipe.cooking.requirement.RequirementCombinationOr;
import com.sihenzhang.crockpot.recipe.cooking.requirement.RequirementMustContainIngredient;
import com.sihenzhang.crockpot.recipe.cooking.requirement.RequirementMustContainIngredientLessThan;
import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

public final class CrockPotIntegration {
    /**
     * Machine ids that findMachine tries, in this order, through the wireless binding lookup
     * before it falls back to scanning.
     */
    private static final ResourceLocation CROCK_POT = id("crock_pot");
    private static final ResourceLocation PORTABLE = id("portable_crock_pot");
    /**
     * Half-width of the fallback scan: dx and dz each run from -8 to 8, which is 17 positions per
     * axis.
     */
    private static final int SEARCH_XZ = 8;
    /**
     * dy runs from -4 to 4, so the scan checks at most 17 * 17 * 9 = 2601 positions.
     */
    private static final int SEARCH_Y = 4;
    /**
     * Cap on the four-item leaves that search may test; once the counter passes it, the search
     * fails and the recipe is cached as Combination.EMPTY.
     */
    private static final int MAX_COMBINATIONS = 25_000;
    /**
     * Keyed by recipe object identity, not equals. It is read and written only inside the
     * synchronized combination method, and nothing in this class ever removes an entry.
     */
    private static final Map<Recipe<?>, Combination> COMBINATION_CACHE = new IdentityHashMap<>();

    /**
     * Parallel lists: the display stack at index i is the first member of the group whose
     * Ingredient forms requirement i.
     */
    private record Combination(List<ItemStack> displayInputs,
                               List<IngredientRequirement> requirements) {
        private static final Combination EMPTY = new Combination(List.of(), List.of());

        /**
         * Both lists need exactly four entries, one per ingredient slot; EMPTY fails this, which
         * is how callers detect that no combination was found.
         */
        private boolean valid() {
            return displayInputs.size() == 4 && requirements.size() == 4;
        }
    }

    private CrockPotIntegration() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("crockpot", path);
    }

    /**
     * Accepts only CrockPot cooking recipes with at least one requirement and a result that fails
     * the m_41619_ check; a null recipe fails the instanceof test.
     */
    public static boolean isSupported(@Nullable Recipe<?> recipe) {
        return recipe instanceof CrockPotCookingRecipe cooking &&
                !cooking.getResult().m_41619_() &&
                !cooking.getRequirements().isEmpty();
    }

    /**
     * Returns null for unsupported recipes or when the cached Combination is EMPTY; the
     * requirements list passed on is the cached instance itself.
     */
    public static @Nullable CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!(recipe instanceof CrockPotCookingRecipe cooking) || !isSupported(recipe)) return null;
        Combination combination = combination(cooking, level);
        if (!combination.valid()) return null;
        return new CraftingPlanManager.SpecialRecipeEntry(
                cooking.m_6423_(),
                cooking.getResult().m_41777_(),
                combination.displayInputs().stream().map(ItemStack::m_41777_).toList(),
                combination.requirements());
    }

    /**
     * Returns true only after the pot is loaded and the output expectation is registered. Every
     * false path except an unknown recipe id first sends the player an error key. network may be
     * null and is passed through unchanged.
     */
    public static boolean execute(ServerPlayer player,
                                  ResourceLocation recipeId,
                                  @Nullable Object network,
                                  boolean includeOptionalStorages,
                                  boolean outputRemote) {
        // An unknown id, or an id that resolves to a non-CrockPot recipe, returns false without
        // any message.
        if (!(player.m_284548_().m_7465_().m_44043_(recipeId).orElse(null)
                instanceof CrockPotCookingRecipe recipe)) return false;

        Combination combination = combination(recipe, player.m_284548_());
        if (!combination.valid()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.crockpot.recipe_invalid");
            return false;
        }

        CrockPotBlockEntity pot = findMachine(player, recipe.getPotLevel());
        if (pot == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.crockpot.machine_missing");
            return false;
        }

        // Slots 0-3 hold ingredients, slot 4 fuel, slot 5 output.
        IItemHandler handler = pot.getItemHandler();
        // Refuses a pot that is cooking, or whose output slot or any ingredient slot fails the
        // m_41619_ check. Without this, loading would overwrite the contents, and rollback would
        // clear slots 0-3 that held other items.
        if (pot.isCooking() ||
                !handler.getStackInSlot(5).m_41619_() ||
                IntStream.range(0, 4).anyMatch(slot -> !handler.getStackInSlot(slot).m_41619_())) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.crockpot.machine_busy");
            return false;
        }

        // drawn is shared by every extractIngredient call in this run, for ingredients and fuel
        // alike.
        List<IItemHandler> externals = MaterialSources.getBackpackHandlers(player);
        Map<Item, Integer> drawn = new HashMap<>();
        List<ItemStack> returnedMaterials = new ArrayList<>();
        // Snapshot of slot 4, taken before anything changes; rollback writes it back.
        ItemStack originalFuel = handler.getStackInSlot(4).m_41777_();
        try {
            // A stack in the fuel slot that is not fuel goes to storage first and the snapshot is
            // reset, so a later rollback does not put it back into the pot.
            if (!originalFuel.m_41619_() && !CrockPotBlockEntity.isFuel(originalFuel)) {
                pot.getItemHandler().setStackInSlot(4, ItemStack.f_41583_);
                SpecialRecipeHelper.returnToBestStorage(player, network, originalFuel);
                originalFuel = ItemStack.f_41583_;
            }

            // Fills slots 0-3 in requirement order. Each extracted stack is recorded before it is
            // placed, so if slot 2 fails, the items for slots 0 and 1 are still returned.
            for (int slot = 0; slot < 4; slot++) {
                Ingredient ingredient = combination.requirements().get(slot).ingredient();
                ItemStack material = SpecialRecipeHelper.extractIngredient(
                        ingredient,
                        player.m_150109_(),
                        drawn,
                        externals,
                        network,
                        CraftingPlanManager.isIngredientNbtExact(ingredient),
                        includeOptionalStorages);
                // Jumps to the StartFailure handler, which clears the pot and returns what was
                // recorded so far.
                if (material.m_41619_()) throw new StartFailure("message.craftflow.material.extract_failed");
                returnedMaterials.add(material.m_41777_());
                pot.getItemHandler().setStackInSlot(slot, material.m_255036_(1));
            }

            // Keeps the fuel type already in slot 4. Only when that slot passes m_41619_ is a fuel
            // chosen from all reachable stacks, picking the one with the highest Forge burn time.
            ItemStack runtimeFuel = handler.getStackInSlot(4).m_41777_();
            if (runtimeFuel.m_41619_()) {
                runtimeFuel = SpecialRecipeHelper.listAllAvailableStacks(player.m_150109_(), externals, network).stream()
                        .filter(CrockPotBlockEntity::isFuel)
                        .max(Comparator.comparingInt(fuel ->
                                ForgeHooks.getBurnTime(fuel, null)))
                        .orElse(ItemStack.f_41583_);
            }
            if (runtimeFuel.m_41619_()) throw new StartFailure("message.craftflow.crockpot.fuel_missing");

            // Ceiling division of cooking time by one item's burn time, with burn time floored at
            // 1 to avoid dividing by zero. Example: a cooking time of 400 and a burn time of 300
            // give (400 + 299) / 300 = 2 items.
            int burnTime = Math.max(1, ForgeHooks.getBurnTime(runtimeFuel, null));
            int needed = Math.max(1, (recipe.getCookingTime() + burnTime - 1) / burnTime);
            // Draws only the shortfall beyond what slot 4 already holds; for example, needing 2
            // with 1 already present draws 1 more.
            int missing = Math.max(0, needed - handler.getStackInSlot(4).m_41613_());
            if (missing > 0) {
                // Starts from m_255036_(0) of the chosen fuel when slot 4 passes m_41619_,
                // otherwise from slot 4's stack, then calls m_41769_(1) once per extracted item
                // and writes the result back.
                ItemStack burning = handler.getStackInSlot(4).m_41619_()
                        ? runtimeFuel.m_255036_(0)
                        : handler.getStackInSlot(4).m_41777_();
                for (int index = 0; index < missing; index++) {
                    // Matches the chosen fuel stack exactly, with the NBT-exact flag taken from
                    // runtimeFuel.m_41782_().
                    ItemStack fuel = SpecialRecipeHelper.extractIngredient(
                            Ingredient.m_43927_(runtimeFuel),
                            player.m_150109_(),
                            drawn,
                            externals,
                            network,
                            runtimeFuel.m_41782_(),
                            includeOptionalStorages);
                    if (fuel.m_41619_()) throw new StartFailure("message.craftflow.crockpot.fuel_missing");
                    returnedMaterials.add(fuel.m_41777_());
                    burning.m_41769_(1);
                }
                pot.getItemHandler().setStackInSlot(4, burning);
            }

            // Final check against the pot's own view of what it now holds. If another recipe of
            // the same top priority but a different result would also match, the start is undone
            // rather than letting the pot cook something else.
            CrockPotCookingRecipe.Wrapper wrapper = pot.getRecipeWrapper();
            if (wrapper == null || !selectsOnly(recipe, wrapper, player.m_284548_())) {
                throw new StartFailure("message.craftflow.crockpot.selection_failed");
            }

            pot.m_6596_();
            player.m_284548_().m_7260_(pot.m_58899_(), pot.m_58900_(), pot.m_58900_(), 3);
            // The tracker timeout is the cooking time plus 1200, but never below 6000; a cooking
            // time of 400 gives 6000, and one of 6000 gives 7200.
            int timeout = Math.max(6_000, recipe.getCookingTime() + 1_200);
            AsyncSpecialOutputTracker.expectInSlot(player, pot.m_58899_(),
                    recipe.getResult(), network, outputRemote, timeout, 5);
            SpecialRecipeHelper.sendSuccess(
                    player,
                    "message.craftflow.crockpot.started",
                    recipe.getResult().m_41786_());
            return true;
        } catch (StartFailure ex) {
            rollback(pot, originalFuel);
            for (ItemStack material : returnedMaterials) {
                SpecialRecipeHelper.returnToBestStorage(player, network, material);
            }
            SpecialRecipeHelper.sendError(player, ex.key);
            return false;
        } catch (Throwable ex) {
            rollback(pot, originalFuel);
            for (ItemStack material : returnedMaterials) {
                SpecialRecipeHelper.returnToBestStorage(player, network, material);
            }
            CraftFlow.LOGGER.error("[CrockPot] failed to start {}", recipeId, ex);
            SpecialRecipeHelper.sendError(player, "message.craftflow.crockpot.start_failed");
            return false;
        }
    }

    /**
     * Clears slots 0-3 without looking at them, relying on execute having found them all passing
     * m_41619_ before loading. Slot 4 gets the snapshot back, and slot 5 is left untouched.
     */
    private static void rollback(CrockPotBlockEntity pot, ItemStack originalFuel) {
        for (int slot = 0; slot < 4; slot++) pot.getItemHandler().setStackInSlot(slot, ItemStack.f_41583_);
        pot.getItemHandler().setStackInSlot(4, originalFuel.m_41777_());
        pot.m_6596_();
    }

    /**
     * Bindings win. Each id is tried in turn, and a binding is used only if it is applicable,
     * resolves to a CrockPot block entity and meets minimumLevel. Otherwise the box around the
     * player is scanned x-outermost, then y, then z, and the first qualifying pot is returned, or
     * null if there is none.
     */
    private static @Nullable CrockPotBlockEntity findMachine(ServerPlayer player, int minimumLevel) {
        for (ResourceLocation machineId : List.of(CROCK_POT, PORTABLE)) {
            WirelessMachineBinding.BlockLookup lookup =
                    WirelessMachineBinding.lookupBlockPosition(player, machineId);
            if (lookup.applicable() &&
                    lookup.level() != null &&
                    lookup.pos() != null &&
                    lookup.level().m_7702_(lookup.pos()) instanceof CrockPotBlockEntity pot &&
                    pot.getPotLevel() >= minimumLevel) {
                return pot;
            }
        }

        ServerLevel level = player.m_284548_();
        BlockPos origin = player.m_20183_();
        for (int dx = -SEARCH_XZ; dx <= SEARCH_XZ; dx++) {
            for (int dy = -SEARCH_Y; dy <= SEARCH_Y; dy++) {
                for (int dz = -SEARCH_XZ; dz <= SEARCH_XZ; dz++) {
                    if (level.m_7702_(origin.m_7918_(dx, dy, dz)) instanceof CrockPotBlockEntity pot &&
                            pot.getPotLevel() >= minimumLevel) {
                        return pot;
                    }
                }
            }
        }
        return null;
    }

    /**
     * synchronized guards the IdentityHashMap. Each recipe is computed at most once, even when the
     * result is EMPTY; level is not part of the key, so the first level used decides the cached
     * answer.
     */
    private static synchronized Combination combination(CrockPotCookingRecipe recipe, Level level) {
        Combination cached = COMBINATION_CACHE.get(recipe);
        if (cached != null) return cached;
        Combination computed = findCombination(recipe, level);
        COMBINATION_CACHE.put(recipe, computed);
        return computed;
    }

    /**
     * Builds a candidate pool from the requirement hints and collapses it to one representative
     * per food profile. It ranks those by category score, keeps 64 and searches four-item
     * multisets; each chosen representative is then widened back to its whole group as that slot's
     * Ingredient.
     */
    private static Combination findCombination(CrockPotCookingRecipe recipe, Level level) {
        List<Ingredient> ingredientHints = new ArrayList<>();
        Set<FoodCategory> categories = new LinkedHashSet<>();
        for (IRequirement requirement : recipe.getRequirements()) {
            collectHints(requirement, ingredientHints, categories);
        }

        List<ItemStack> seeds = new ArrayList<>();
        for (Ingredient ingredient : ingredientHints) {
            for (ItemStack option : ingredient.m_43908_()) {
                if (!option.m_41619_()) seeds.add(option.m_255036_(1));
            }
        }
        // Category hints add every item the food values definition matches, and a failing lookup
        // is skipped so the other categories still contribute. With neither kind of hint, the pool
        // is the first 512 registry items, taken in ForgeRegistries.ITEMS iteration order.
        if (!categories.isEmpty()) {
            for (FoodCategory category : categories) {
                try {
                    seeds.addAll(FoodValuesDefinition.getMatchedItems(category, level).stream()
                            .filter(stack -> !stack.m_41619_())
                            .map(stack -> stack.m_255036_(1))
                            .toList());
                } catch (Throwable ignored) {
                }
            }
        } else if (ingredientHints.isEmpty()) {
            ForgeRegistries.ITEMS.getValues().stream()
                    .map(Item::m_7968_)
                    .filter(stack -> !stack.m_41619_())
                    .limit(512)
                    .forEach(seeds::add);
        }

        // Group candidates by food values and hint matches; one representative per group is searched.
        Map<String, List<ItemStack>> useful = new LinkedHashMap<>();
        for (ItemStack stack : seeds) {
            FoodValues values = FoodValuesDefinition.getFoodValues(stack, level);
            // Stacks whose FoodValues are empty never join a group and so are never searched.
            if (values.isEmpty()) continue;
            String fingerprint = profileKey(stack, values, ingredientHints);
            List<ItemStack> group = useful.computeIfAbsent(fingerprint, key -> new ArrayList<>());
            // Stacks already in the group per m_150942_ are skipped, so each group holds distinct
            // stacks.
            boolean exists = group.stream().anyMatch(existing ->
                    ItemStack.m_150942_(existing, stack));
            if (!exists) group.add(stack.m_255036_(1));
        }
        // Non-block items sort first, then by registry key, so group.get(0) is deterministic and
        // prefers plain items as the representative and display stack.
        for (List<ItemStack> group : useful.values()) {
            group.sort(Comparator
                    .comparingInt((ItemStack stack) -> stack.m_41720_() instanceof BlockItem ? 1 : 0)
                    .thenComparing(stack -> String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))));
        }

        List<ItemStack> distinct = useful.values().stream()
                .filter(group -> !group.isEmpty())
                .map(group -> group.get(0))
                .collect(Collectors.toCollection(ArrayList::new));
        // Highest category score first, with registry key as the tie-break; with no category hints
        // every score is 0 and order is by key alone.
        distinct.sort(Comparator
                .comparingDouble((ItemStack stack) -> hintScore(stack, level, categories))
                .reversed()
                .thenComparing(stack -> String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))));
        // Keeping 64 caps the space at C(67, 4) = 766,480 multisets, which is still far above
        // MAX_COMBINATIONS, so ranking decides what actually gets tried.
        if (distinct.size() > 64) distinct = new ArrayList<>(distinct.subList(0, 64));

        // A one-element array lets every recursive call share and increase a single counter.
        int[] searched = {0};
        List<ItemStack> selected = new ArrayList<>(4);
        if (!search(recipe, level, distinct, selected, 0, searched)) return Combination.EMPTY;

        List<IngredientRequirement> requirements = new ArrayList<>(4);
        List<ItemStack> displays = new ArrayList<>(4);
        for (ItemStack stack : selected) {
            // Recomputes each chosen stack's fingerprint to find its group again; the slot's
            // Ingredient then accepts any group member, since all members share the same food
            // values and hint matches.
            List<ItemStack> group = useful.get(profileKey(stack, FoodValuesDefinition.getFoodValues(stack, level), ingredientHints));
            if (group == null || group.isEmpty()) return Combination.EMPTY;
            requirements.add(IngredientRequirement.of(
                    Ingredient.m_43921_(group.stream().map(ItemStack::m_41777_)),
                    1));
            displays.add(group.get(0).m_41777_());
        }
        return new Combination(List.copyOf(displays), List.copyOf(requirements));
    }

    /**
     * Fingerprint: category=value pairs sorted by category name, then one 0/1 flag per ingredient
     * hint in hint order. Example: categories A at 1.0 and B at 0.5, with two hints of which only
     * the second matches, give A=1.0;B=0.5;01.
     */
    private static String profileKey(ItemStack stack, FoodValues values, List<Ingredient> hints) {
        StringBuilder builder = new StringBuilder();
        values.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().name()))
                .forEach(entry -> builder
                        .append(entry.getKey().name())
                        .append('=')
                        .append(entry.getValue())
                        .append(';'));
        for (Ingredient hint : hints) builder.append(hint.test(stack) ? '1' : '0');
        return builder.toString();
    }

    // Enumerates four-item combinations with repetition, stopping after MAX_COMBINATIONS attempts.
    private static boolean search(CrockPotCookingRecipe recipe,
                                  Level level,
                                  List<ItemStack> distinct,
                                  List<ItemStack> selected,
                                  int start,
                                  int[] searched) {
        // At depth four, the merged food values of the chosen items plus the recipe's own pot
        // level are tested as the pot would test them. The counter is increased first, so the
        // 25,001st leaf fails.
        if (selected.size() == 4) {
            if (++searched[0] > MAX_COMBINATIONS) return false;
            FoodValues totals = FoodValues.merge(selected.stream()
                    .map(stack -> FoodValuesDefinition.getFoodValues(stack, level))
                    .toList());
            CrockPotCookingRecipe.Wrapper wrapper = new CrockPotCookingRecipe.Wrapper(
                    selected.stream().map(ItemStack::m_41777_).toList(),
                    totals,
                    recipe.getPotLevel());
            return selectsOnly(recipe, wrapper, level);
        }

        // Recursing with index rather than index + 1 allows repeats while keeping picks
        // non-decreasing, so each multiset is visited once; with items a and b this gives aaaa,
        // aaab, aabb, abbb, bbbb. The loop also stops trying siblings once the cap is passed.
        for (int index = start; index < distinct.size() && searched[0] <= MAX_COMBINATIONS; index++) {
            selected.add(distinct.get(index));
            if (search(recipe, level, distinct, selected, index, searched)) return true;
            // Backtracks so that selected again holds only the prefix when the next sibling is
            // tried.
            selected.remove(selected.size() - 1);
        }
        return false;
    }

    /**
     * True only if this recipe matches, has the highest priority among all matching CrockPot
     * recipes, and every match at that priority has a result equal per m_150942_. Example: matches
     * at priorities 5 and 3 with this recipe at 5 pass, but a second priority-5 match with a
     * different result fails.
     */
    private static boolean selectsOnly(CrockPotCookingRecipe recipe,
                                       CrockPotCookingRecipe.Wrapper wrapper,
                                       Level level) {
        List<CrockPotCookingRecipe> matches = level.m_7465_().m_44051_().stream()
                .filter(CrockPotCookingRecipe.class::isInstance)
                .map(CrockPotCookingRecipe.class::cast)
                .filter(candidate -> candidate.matches(wrapper, level))
                .toList();
        int top = matches.stream().mapToInt(CrockPotCookingRecipe::getPriority)
                .max()
                .orElse(Integer.MIN_VALUE);
        if (recipe.getPriority() != top || !recipe.matches(wrapper, level)) return false;
        ItemStack result = recipe.getResult();
        return matches.stream()
                .filter(candidate -> candidate.getPriority() == top)
                .allMatch(candidate -> ItemStack.m_150942_(candidate.getResult(), result));
    }

    /**
     * Sums the stack's values over the hinted categories, counting negative values as 0 so they
     * cannot lower the score.
     */
    private static double hintScore(ItemStack stack, Level level, Set<FoodCategory> categories) {
        FoodValues values = FoodValuesDefinition.getFoodValues(stack, level);
        double score = 0;
        for (FoodCategory category : categories) score += Math.max(0, values.get(category));
        return score;
    }

    /**
     * Collects from both branches of And and Or nodes alike, so Or branches serve here only as
     * hint sources and not as alternatives. Requirement types not listed add nothing.
     */
    private static void collectHints(IRequirement requirement,
                                     List<Ingredient> ingredients,
                                     Set<FoodCategory> categories) {
        if (requirement instanceof RequirementCategoryMin categoryMin) {
            categories.add(categoryMin.getCategory());
        } else if (requirement instanceof RequirementCategoryMinExclusive categoryMinExclusive) {
            categories.add(categoryMinExclusive.getCategory());
        } else if (requirement instanceof RequirementMustContainIngredient ingredient) {
            ingredients.add(ingredient.getIngredient());
        } else if (requirement instanceof RequirementMustContainIngredientLessThan lessThan) {
            ingredients.add(lessThan.getIngredient());
        } else if (requirement instanceof RequirementCombinationAnd combinationAnd) {
            collectHints(combinationAnd.getFirst(), ingredients, categories);
            collectHints(combinationAnd.getSecond(), ingredients, categories);
        } else if (requirement instanceof RequirementCombinationOr combinationOr) {
            collectHints(combinationOr.getFirst(), ingredients, categories);
            collectHints(combinationOr.getSecond(), ingredients, categories);
        }
    }

    /**
     * Checked exception carrying the message key sent to the player; it is thrown and caught only
     * inside execute.
     */
    private static final class StartFailure extends Exception {
        private final String key;

        private StartFailure(String key) {
            this.key = key;
        }
    }
}
