/*
 * Decides which stonecutting, fletching and Lychee item-inside and block-interacting recipes can
 * be planned as fixed-output special recipes, builds entries for them, and checks at run time that
 * a player can reach the block each one needs. collectEntries walks the level's recipe collection
 * and then the two Lychee recipe lists, sending every recipe through addEntry, which filters with
 * isSupported, dedupes by recipe id and builds the entry with createEntry. A Lychee recipe
 * qualifies only when it has one ingredient, no conditions, one unconditional DropItem as its only
 * action and a predicate naming exactly one block. hasRequiredBlock first asks
 * WirelessMachineBinding for a bound position and otherwise scans a cube around the player.
 */
package com.calvaria.craftflow.server;

import com.google.gson.JsonElement;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import dev.shadowsoffire.apotheosis.village.fletching.FletchingRecipe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.advancements.critereon.BlockPredicate;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraftforge.registries.ForgeRegistries;

import snownee.lychee.RecipeTypes;
import snownee.lychee.core.post.DropItem;
import snownee.lychee.interaction.BlockInteractingRecipe;
import snownee.lychee.item_inside.ItemInsideRecipe;

/**
 * 隔离所有第三方处理配方类。
 */
public final class ProcessingRecipeIntegration {
    /**
     * Half-width of the scan cube around the player: each axis runs from -8 to 8, so a full scan
     * checks 17 × 17 × 17 = 4913 positions.
     */
    private static final int BLOCK_SEARCH_RADIUS = 8;
    /**
     * Compared as strings against the parsed id's toString(). In hasSupportedBlock these ids pass
     * even when isBindablePhysicalBlock rejects them, and the one-argument isSupportedBlockId
     * accepts them outright.
     */
    private static final Set<String> SUPPORTED_BLOCKS = Set.of(
            "minecraft:powder_snow",
            "locusazzurro_icaruswings:greek_fire",
            "embers:dwarven_oil_block");
    /**
     * The hydraulic press and both workshop ids are used only by isSupportedBlockId.
     * FLETCHING_TABLE and STONECUTTER are also what requiredWorkBlock returns.
     */
    private static final ResourceLocation HYDRAULIC_PRESS =
            ResourceLocation.fromNamespaceAndPath("rustic_engineer", "hydraulic_press");
    private static final ResourceLocation FLETCHING_TABLE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "fletching_table");
    private static final ResourceLocation STONECUTTER =
            ResourceLocation.fromNamespaceAndPath("minecraft", "stonecutter");
    private static final ResourceLocation WORKSHOP = ResourceLocation.fromNamespaceAndPath("confluence", "workshop");
    private static final ResourceLocation TERRA_WORKSHOP = ResourceLocation.fromNamespaceAndPath(
            "terra_curio",
            "workshop");

    private ProcessingRecipeIntegration() {}

    /**
     * Recipes come from three sources in a fixed order, and ids is shared across them. A recipe id
     * seen in the level's collection is therefore not added again from a Lychee list. An exception
     * from one recipe skips only that recipe. A failure while reading a Lychee list drops the rest
     * of that list.
     */
    public static List<CraftingPlanManager.SpecialRecipeEntry> collectEntries(Level level) {
        List<CraftingPlanManager.SpecialRecipeEntry> entries = new ArrayList<>();
        Set<ResourceLocation> ids = new HashSet<>();
        for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
            try {
                addEntry(recipe, level, entries, ids);
            } catch (Throwable ignored) {
            }
        }
        try {
            for (ItemInsideRecipe recipe : RecipeTypes.ITEM_INSIDE.recipes()) {
                try {
                    addEntry(recipe, level, entries, ids);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            for (BlockInteractingRecipe recipe : RecipeTypes.BLOCK_INTERACTING.recipes()) {
                try {
                    addEntry(recipe, level, entries, ids);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return entries;
    }

    /**
     * Returns null in three cases: the recipe is not supported, its output fails the m_41619_
     * check, or requirements gives back an empty list. The ingredients list drops display stacks
     * that fail m_41619_, so it can be shorter than requirements.
     */
    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!isSupported(recipe)) {
            return null;
        }
        ItemStack output = getOutput(recipe, level);
        if (output.m_41619_()) {
            return null;
        }
        List<IngredientRequirement> requirements = requirements(recipe);
        if (requirements.isEmpty()) {
            return null;
        }
        List<ItemStack> ingredients = requirements.stream()
                .map(IngredientRequirement::displayStack)
                .filter(stack -> !stack.m_41619_())
                .toList();
        return new CraftingPlanManager.SpecialRecipeEntry(recipe.m_6423_(), output, ingredients, requirements);
    }

    /**
     * Tries the level's recipe collection first. If that id names an unsupported recipe, the
     * search goes on through the Lychee lists, and the first supported recipe with an equal id is
     * returned.
     */
    @Nullable
    public static Recipe<?> findRecipe(ResourceLocation recipeId, Level level) {
        Recipe<?> vanilla = level.m_7465_().m_44043_(recipeId).orElse(null);
        try {
            if (isSupported(vanilla)) {
                return vanilla;
            }
        } catch (Throwable ignored) {
        }
        try {
            for (ItemInsideRecipe recipe : RecipeTypes.ITEM_INSIDE.recipes()) {
                try {
                    if (recipe.m_6423_().equals(recipeId) && isSupported(recipe)) {
                        return recipe;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            for (BlockInteractingRecipe recipe : RecipeTypes.BLOCK_INTERACTING.recipes()) {
                try {
                    if (recipe.m_6423_().equals(recipeId) && isSupported(recipe)) {
                        return recipe;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Stonecutting and fletching recipes are accepted without further checks. Lychee recipes pass
     * only when their determinism check holds. Any other type, and null, gives false.
     */
    public static boolean isSupported(@Nullable Recipe<?> recipe) {
        if (recipe == null) {
            return false;
        }
        if (recipe instanceof StonecutterRecipe || recipe instanceof FletchingRecipe) {
            return true;
        }
        if (recipe instanceof BlockInteractingRecipe interacting) {
            return isDeterministicBlockInteracting(interacting);
        }
        return recipe instanceof ItemInsideRecipe inside && isDeterministicItemInside(inside);
    }

    /**
     * Narrower than isSupported: true only for item-inside recipes that pass the determinism
     * check.
     */
    public static boolean isItemInside(@Nullable Recipe<?> recipe) {
        return recipe instanceof ItemInsideRecipe inside && isDeterministicItemInside(inside);
    }

    /**
     * Its four branches test the same conditions as isSupported, so for every recipe, null
     * included, it returns the same answer as isSupported.
     */
    public static boolean requiresWorkBlock(@Nullable Recipe<?> recipe) {
        return recipe instanceof FletchingRecipe
                || recipe instanceof StonecutterRecipe
                || recipe instanceof BlockInteractingRecipe interacting && isDeterministicBlockInteracting(interacting)
                || recipe instanceof ItemInsideRecipe inside && isDeterministicItemInside(inside);
    }

    /**
     * Matches only the fixed ids in this class; it never consults recipes.
     */
    public static boolean isSupportedBlockId(ResourceLocation blockId) {
        return HYDRAULIC_PRESS.equals(blockId) || FLETCHING_TABLE.equals(blockId) || STONECUTTER.equals(blockId)
                || WORKSHOP.equals(blockId) || TERRA_WORKSHOP.equals(blockId)
                || SUPPORTED_BLOCKS.contains(blockId.toString());
    }

    /**
     * Adds recipe-derived blocks to the fixed ids. Item-inside recipes count only when their
     * single block is also bindable and physical. Block-interacting recipes count when their
     * single block matches, since their determinism check already requires the id to be
     * registered.
     */
    public static boolean isSupportedBlockId(Level level, ResourceLocation blockId) {
        if (isSupportedBlockId(blockId)) {
            return true;
        }
        for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
            if (recipe instanceof ItemInsideRecipe inside
                    && isDeterministicItemInside(inside)
                    && blockId.equals(getSingleBlockId(inside.getBlock().m_17913_()))
                    && isBindablePhysicalBlock(blockId)) {
                return true;
            }
        }
        try {
            for (ItemInsideRecipe recipe : RecipeTypes.ITEM_INSIDE.recipes()) {
                if (isDeterministicItemInside(recipe)
                        && blockId.equals(getSingleBlockId(recipe.getBlock().m_17913_()))
                        && isBindablePhysicalBlock(blockId)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            for (BlockInteractingRecipe recipe : RecipeTypes.BLOCK_INTERACTING.recipes()) {
                if (isDeterministicBlockInteracting(recipe)
                        && blockId.equals(getSingleBlockId(recipe.getBlock().m_17913_()))) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Each branch returns a copy, so the caller can change the stack without touching the recipe.
     * For the Lychee types, the cast of the first post action to DropItem holds because the
     * determinism check requires exactly that action. Recipes that are unsupported, or Lychee
     * recipes that fail the check, get ItemStack.f_41583_.
     */
    public static ItemStack getOutput(Recipe<?> recipe, Level level) {
        if (recipe instanceof FletchingRecipe fletching) {
            return fletching.getOutput().m_41777_();
        }
        if (recipe instanceof StonecutterRecipe stonecutter) {
            return stonecutter.m_8043_(level.m_9598_()).m_41777_();
        }
        if (recipe instanceof ItemInsideRecipe inside && isDeterministicItemInside(inside)) {
            return ((DropItem) inside.getPostActions().toList().get(0)).stack.m_41777_();
        }
        if (recipe instanceof BlockInteractingRecipe interacting && isDeterministicBlockInteracting(interacting)) {
            return ((DropItem) interacting.getPostActions().toList().get(0)).stack.m_41777_();
        }
        return ItemStack.f_41583_;
    }

    /**
     * Ingredients that pass m_43947_ are skipped. Every other ingredient yields one requirement
     * with a count of at least 1.
     */
    public static List<IngredientRequirement> requirements(Recipe<?> recipe) {
        List<IngredientRequirement> requirements = new ArrayList<>();
        for (Ingredient ingredient : recipe.m_7527_()) {
            if (ingredient.m_43947_()) {
                continue;
            }
            int count = 1;
            // Amount-carrying ingredients from other mods expose their count via a getCount() method
            if (ingredient.getClass().getName().endsWith("AmountIngredient")) {
                try {
                    Object value = ingredient.getClass().getMethod("getCount").invoke(ingredient);
                    if (value instanceof Number number) {
                        // The count is clamped to at least 1, so getCount results of 0 or -3 give
                        // 1 and 4 gives 4. If the reflective call throws, the count stays 1.
                        count = Math.max(1, number.intValue());
                    }
                } catch (Throwable ignored) {
                }
            }
            requirements.add(IngredientRequirement.of(ingredient, count));
        }
        return requirements;
    }

    /**
     * The isSupported check runs before the id is recorded, so an unsupported recipe does not
     * reserve its id for later sources. A supported recipe for which createEntry returns null
     * still reserves its id, so a later recipe with the same id is skipped.
     */
    private static void addEntry(
            Recipe<?> recipe,
            Level level,
            List<CraftingPlanManager.SpecialRecipeEntry> entries,
            Set<ResourceLocation> ids) {
        if (!isSupported(recipe)) {
            return;
        }
        if (!ids.add(recipe.m_6423_())) {
            return;
        }
        CraftingPlanManager.SpecialRecipeEntry entry = createEntry(recipe, level);
        if (entry != null) {
            entries.add(entry);
        }
    }

    /**
     * When the predicate names exactly one block and the binding lookup applies, only the bound
     * position decides the result and no scan is made. If the player's level is not a ServerLevel,
     * the scan is skipped and the answer is false.
     */
    public static boolean hasRequiredBlock(ItemInsideRecipe recipe, ServerPlayer player) {
        BlockPredicate predicate = recipe.getBlock();
        ResourceLocation blockId = getSingleBlockId(predicate.m_17913_());
        if (blockId != null) {
            WirelessMachineBinding.BlockLookup lookup = WirelessMachineBinding.lookupBlockPosition(player, blockId);
            if (lookup.applicable()) {
                return lookup.level() != null
                        && lookup.pos() != null
                        && predicate.m_17914_(lookup.level(), lookup.pos());
            }
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        BlockPos origin = player.m_20183_();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Tests each position in the 4913-position cube and stops at the first match. The one
        // mutable position is reset for every cell, so no new position object is made per cell.
        for (int x = -BLOCK_SEARCH_RADIUS; x <= BLOCK_SEARCH_RADIUS; x++) {
            for (int y = -BLOCK_SEARCH_RADIUS; y <= BLOCK_SEARCH_RADIUS; y++) {
                for (int z = -BLOCK_SEARCH_RADIUS; z <= BLOCK_SEARCH_RADIUS; z++) {
                    mutable.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
                    if (predicate.m_17914_(level, mutable)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks run in this order: item-inside recipes, then fletching and stonecutting by fixed
     * block id, then block-interacting recipes by predicate.
     */
    public static boolean hasRequiredBlock(Recipe<?> recipe, ServerPlayer player) {
        if (recipe instanceof ItemInsideRecipe inside && isDeterministicItemInside(inside)) {
            return hasRequiredBlock(inside, player);
        }
        ResourceLocation workBlock = requiredWorkBlock(recipe);
        if (workBlock != null) {
            return hasRequiredBlockId(workBlock, player);
        }
        // Any other recipe, a Lychee recipe that fails its determinism check included, needs no
        // block here and is treated as satisfied.
        if (!(recipe instanceof BlockInteractingRecipe interacting) || !isDeterministicBlockInteracting(interacting)) {
            return true;
        }
        // Same lookup-then-scan steps as the item-inside overload, applied to the
        // block-interacting predicate.
        BlockPredicate predicate = interacting.getBlock();
        ResourceLocation blockId = getSingleBlockId(predicate.m_17913_());
        if (blockId != null) {
            WirelessMachineBinding.BlockLookup lookup = WirelessMachineBinding.lookupBlockPosition(player, blockId);
            if (lookup.applicable()) {
                return lookup.level() != null
                        && lookup.pos() != null
                        && predicate.m_17914_(lookup.level(), lookup.pos());
            }
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        BlockPos origin = player.m_20183_();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int x = -BLOCK_SEARCH_RADIUS; x <= BLOCK_SEARCH_RADIUS; x++) {
            for (int y = -BLOCK_SEARCH_RADIUS; y <= BLOCK_SEARCH_RADIUS; y++) {
                for (int z = -BLOCK_SEARCH_RADIUS; z <= BLOCK_SEARCH_RADIUS; z++) {
                    mutable.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
                    if (predicate.m_17914_(level, mutable)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares the registry key of the block found at each position with blockId, instead of
     * testing a predicate. The binding lookup, when it applies, again decides alone.
     */
    private static boolean hasRequiredBlockId(ResourceLocation blockId, ServerPlayer player) {
        WirelessMachineBinding.BlockLookup lookup = WirelessMachineBinding.lookupBlockPosition(player, blockId);
        if (lookup.applicable()) {
            return lookup.level() != null
                    && lookup.pos() != null
                    && blockId.equals(ForgeRegistries.BLOCKS.getKey(
                            lookup.level().m_8055_(lookup.pos()).m_60734_()));
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        BlockPos origin = player.m_20183_();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int x = -BLOCK_SEARCH_RADIUS; x <= BLOCK_SEARCH_RADIUS; x++) {
            for (int y = -BLOCK_SEARCH_RADIUS; y <= BLOCK_SEARCH_RADIUS; y++) {
                for (int z = -BLOCK_SEARCH_RADIUS; z <= BLOCK_SEARCH_RADIUS; z++) {
                    mutable.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
                    if (blockId.equals(ForgeRegistries.BLOCKS.getKey(level.m_8055_(mutable).m_60734_()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Nullable
    private static ResourceLocation requiredWorkBlock(@Nullable Recipe<?> recipe) {
        if (recipe instanceof FletchingRecipe) {
            return FLETCHING_TABLE;
        }
        if (recipe instanceof StonecutterRecipe) {
            return STONECUTTER;
        }
        return null;
    }

    /**
     * The identity check between the sole post action and the sole action overall makes sure the
     * drop is the recipe's only action. A recipe with an extra action of any kind, or a
     * conditional drop, is rejected.
     */
    private static boolean isDeterministicItemInside(ItemInsideRecipe recipe) {
        List<?> actions = recipe.getPostActions().toList();
        List<?> allActions = recipe.getAllActions().toList();
        return recipe.m_7527_().size() == 1
                && !recipe.m_7527_().get(0).m_43947_()
                && recipe.getConditions().isEmpty()
                && recipe.getMaxRepeats().m_55327_()
                && actions.size() == 1
                && allActions.size() == 1
                && actions.get(0) == allActions.get(0)
                && actions.get(0) instanceof DropItem drop
                && !drop.stack.m_41619_()
                && drop.getConditions().isEmpty()
                && hasSupportedBlock(recipe.getBlock().m_17913_());
    }

    /**
     * Counts only the ingredients that fail m_43947_, so the raw ingredient list may be longer
     * than one. The block only has to be registered; unlike item-inside recipes, SUPPORTED_BLOCKS
     * and the bindable-block test do not apply.
     */
    private static boolean isDeterministicBlockInteracting(BlockInteractingRecipe recipe) {
        List<?> actions = recipe.getPostActions().toList();
        List<?> allActions = recipe.getAllActions().toList();
        if (!(recipe.m_7527_().stream().filter(ingredient -> !ingredient.m_43947_()).count() == 1
                && recipe.getConditions().isEmpty()
                && actions.size() == 1
                && allActions.size() == 1
                && actions.get(0) == allActions.get(0)
                && actions.get(0) instanceof DropItem drop
                && !drop.stack.m_41619_()
                && drop.getConditions().isEmpty())) {
            return false;
        }
        ResourceLocation blockId = getSingleBlockId(recipe.getBlock().m_17913_());
        return blockId != null && ForgeRegistries.BLOCKS.containsKey(blockId);
    }

    /**
     * Compares the raw strings without parsing them. It accepts a "blocks" string, or an array
     * holding exactly one string, equal to blockId.
     */
    private static boolean hasExactBlock(JsonElement value, String blockId) {
        if (!value.isJsonObject()) {
            return false;
        }
        JsonElement blocks = value.getAsJsonObject().get("blocks");
        if (blocks == null) {
            return false;
        }
        if (blocks.isJsonPrimitive()) {
            return blockId.equals(blocks.getAsString());
        }
        return blocks.isJsonArray()
                && blocks.getAsJsonArray().size() == 1
                && blocks.getAsJsonArray().get(0).isJsonPrimitive()
                && blockId.equals(blocks.getAsJsonArray().get(0).getAsString());
    }

    @Nullable
    private static ResourceLocation getSingleBlockId(JsonElement value) {
        if (!value.isJsonObject()) {
            return null;
        }
        JsonElement blocks = value.getAsJsonObject().get("blocks");
        if (blocks == null) {
            return null;
        }
        if (blocks.isJsonPrimitive()) {
            return ResourceLocation.m_135820_(blocks.getAsString());
        }
        if (blocks.isJsonArray()
                && blocks.getAsJsonArray().size() == 1
                && blocks.getAsJsonArray().get(0).isJsonPrimitive()) {
            return ResourceLocation.m_135820_(blocks.getAsJsonArray().get(0).getAsString());
        }
        return null;
    }

    /**
     * A block qualifies if its id is listed in SUPPORTED_BLOCKS or if it passes the bindable
     * physical-block test.
     */
    private static boolean hasSupportedBlock(JsonElement value) {
        ResourceLocation blockId = getSingleBlockId(value);
        return blockId != null && (SUPPORTED_BLOCKS.contains(blockId.toString()) || isBindablePhysicalBlock(blockId));
    }

    /**
     * Rejects ids that are not registered and blocks of the LiquidBlock type. It also requires the
     * default state's m_60819_ value to pass m_76178_.
     */
    private static boolean isBindablePhysicalBlock(ResourceLocation blockId) {
        var block = ForgeRegistries.BLOCKS.getValue(blockId);
        return block != null && !(block instanceof LiquidBlock) && block.m_49966_().m_60819_().m_76178_();
    }
}
