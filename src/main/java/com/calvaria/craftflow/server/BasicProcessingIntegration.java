/*
 * Lets the crafting planner use stonecutter recipes and the Apotheosis fletching recipe. The
 * fletching recipe is recognised only by its class name and read through reflection, so there is
 * no compile-time dependency on that mod. isSupported gates every other method. createEntry
 * combines getOutput and requirements into a planner entry, and hasRequiredBlock checks that the
 * player can reach the matching workstation, either through a wireless binding or by scanning the
 * blocks around the player.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** Adapter for vanilla stonecutting and Apotheosis fletching. */
public final class BasicProcessingIntegration {

    private static final String APOTHEOSIS_FLETCHING =
            "dev.shadowsoffire.apotheosis.village.fletching.FletchingRecipe";
    private static final ResourceLocation STONECUTTER =
            ResourceLocation.fromNamespaceAndPath("minecraft", "stonecutter");
    private static final ResourceLocation FLETCHING_TABLE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "fletching_table");
    /**
     * Horizontal reach of the block scan; the vertical reach is fixed at 4, giving a box of 17 x 9
     * x 17, or 2,601 positions.
     */
    private static final int SEARCH_RADIUS = 8;

    private BasicProcessingIntegration() {
    }

    /**
     * A null recipe is unsupported: the instanceof test is false for null and the class-name test
     * is guarded.
     */
    public static boolean isSupported(@Nullable Recipe<?> recipe) {
        return recipe instanceof StonecutterRecipe
                || recipe != null && APOTHEOSIS_FLETCHING.equals(recipe.getClass().getName());
    }

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        // Returns null when the recipe is unsupported, yields an empty output, or has no non-empty
        // ingredients.
        if (!isSupported(recipe)) return null;
        ItemStack output = getOutput(recipe, level);
        List<IngredientRequirement> requirements = requirements(recipe);
        if (output.m_41619_() || requirements.isEmpty()) return null;
        return new CraftingPlanManager.SpecialRecipeEntry(recipe.m_6423_(), output,
                requirements.stream().map(IngredientRequirement::displayStack).toList(), requirements);
    }

    @Nullable
    public static Recipe<?> findRecipe(ResourceLocation id, Level level) {
        Recipe<?> recipe = level.m_7465_().m_44043_(id).orElse(null);
        return isSupported(recipe) ? recipe : null;
    }

    public static ItemStack getOutput(Recipe<?> recipe, Level level) {
        if (!isSupported(recipe)) return ItemStack.f_41583_;
        if (recipe instanceof StonecutterRecipe stonecutter) {
            return stonecutter.m_8043_(level.m_9598_()).m_41777_();
        }
        // Fletching output is read by trying a no-argument getOutput first, then getResultItem
        // with the registry access. Any non-stack result gives an empty stack, and a found stack
        // is copied before it is returned.
        Object output = invoke(recipe, "getOutput");
        if (!(output instanceof ItemStack)) {
            output = invoke(recipe, "getResultItem", level.m_9598_());
        }
        return output instanceof ItemStack stack ? stack.m_41777_() : ItemStack.f_41583_;
    }

    public static List<IngredientRequirement> requirements(Recipe<?> recipe) {
        if (!isSupported(recipe)) return List.of();
        List<IngredientRequirement> result = new ArrayList<>();
        // Each non-empty ingredient counts once with amount 1; a three-slot recipe with one blank
        // slot yields two requirements.
        for (Ingredient ingredient : recipe.m_7527_()) {
            if (!ingredient.m_43947_()) result.add(IngredientRequirement.of(ingredient, 1));
        }
        return result;
    }

    public static boolean hasRequiredBlock(Recipe<?> recipe, ServerPlayer player) {
        if (!isSupported(recipe)) return false;
        ResourceLocation targetBlock = recipe instanceof StonecutterRecipe
                ? STONECUTTER : FLETCHING_TABLE;
        WirelessMachineBinding.BlockLookup remote =
                WirelessMachineBinding.lookupBlockPosition(player, targetBlock);
        // When a wireless binding applies it alone decides the result: a binding without a
        // resolved level and position fails even if a workstation stands beside the player.
        if (remote.applicable()) return remote.level() != null && remote.pos() != null;
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        BlockPos centre = player.m_20183_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -SEARCH_RADIUS; x <= SEARCH_RADIUS; x++) {
            for (int y = -4; y <= 4; y++) {
                for (int z = -SEARCH_RADIUS; z <= SEARCH_RADIUS; z++) {
                    cursor.m_122178_(centre.m_123341_() + x, centre.m_123342_() + y,
                            centre.m_123343_() + z);
                    if (targetBlock.equals(ForgeRegistries.BLOCKS.getKey(
                            level.m_8055_(cursor).m_60734_()))) return true;
                }
            }
        }
        return false;
    }

    public static boolean isSupportedBlockId(Level level, ResourceLocation id) {
        return STONECUTTER.equals(id) || FLETCHING_TABLE.equals(id);
    }

    /**
     * Calls the first public method with the given name and argument count, without checking
     * parameter types. A null target, a missing method or any failure during the call returns
     * null.
     */
    @Nullable
    private static Object invoke(@Nullable Object target, String method, Object... args) {
        if (target == null) return null;
        try {
            for (Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(method)
                        && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(target, args);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
