/*
 * Turns non-grim Goety cursed infuser recipes into one-ingredient plan entries and runs them on a
 * real infuser. createEntry builds the entry that the crafting plan uses, with the recipe's first
 * ingredient at a count of 1. execute resolves the recipe by id, finds an infuser through a
 * wireless binding or a nearby search, pulls one fuel stack from the player's materials and hands
 * it to placeItem. Only after the infuser accepts it is the expected output registered with
 * AsyncSpecialOutputTracker, so delivery happens later, away from this call.
 */
package com.calvaria.craftflow.server;

import com.Polarice3.Goety.common.blocks.entities.CursedInfuserBlockEntity;
import com.Polarice3.Goety.common.crafting.CursedInfuserRecipes;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * Goety cursed infuser support.
 *
 * The fuel is handed to the infuser through its native placeItem entry and the
 * output is tracked asynchronously.
 */
public final class GoetyCursedInfuserIntegration {
    private GoetyCursedInfuserIntegration() {
    }

    /**
     * Grim recipes are rejected here and in createEntry and execute, so all three agree on which
     * recipes this integration handles; a null recipe fails the instanceof test and yields false.
     */
    public static boolean isCursedInfuserRecipe(@Nullable Recipe<?> recipe) {
        return recipe instanceof CursedInfuserRecipes cursedRecipe && !cursedRecipe.isGrim();
    }

    /**
     * Returns null for wrong or grim recipes, and when m_43947_ holds for the fuel or m_41619_
     * holds for the output copy. In those cases no plan entry appears for the recipe.
     */
    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!(recipe instanceof CursedInfuserRecipes cursedRecipe) || cursedRecipe.isGrim()) {
            return null;
        }
        // A recipe with an empty ingredient list falls back to Ingredient.f_43901_ rather than
        // throwing on get(0). The m_43947_ check below then filters that fallback out.
        Ingredient fuel = cursedRecipe.m_7527_().isEmpty() ? Ingredient.f_43901_ : cursedRecipe.m_7527_().get(0);
        ItemStack output = cursedRecipe.m_8043_(level.m_9598_()).m_41777_();
        if (fuel.m_43947_() || output.m_41619_()) {
            return null;
        }
        IngredientRequirement requirement = IngredientRequirement.of(fuel, 1);
        return new CraftingPlanManager.SpecialRecipeEntry(cursedRecipe.m_6423_(), output,
                List.of(requirement.displayStack()), List.of(requirement));
    }

    /**
     * Returns true only once the infuser has accepted the fuel. Each false path sends the player a
     * message key, and the one that runs after extraction first gives the fuel back.
     */
    public static boolean execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network,
                                  boolean networkEnabled, boolean preferNetworkOutput) {
        Recipe<?> raw = player.m_284548_().m_7465_().m_44043_(recipeId).orElse(null);
        if (!(raw instanceof CursedInfuserRecipes recipe) || recipe.isGrim()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.cursed_infuser.not_recipe");
            return false;
        }
        CursedInfuserBlockEntity infuser = findInfuser(player);
        if (infuser == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.cursed_infuser.machine_missing");
            return false;
        }
        Ingredient fuel = recipe.m_7527_().get(0);
        // A fresh usage map per call means nothing counted in earlier calls affects this
        // extraction.
        ItemStack input = SpecialRecipeHelper.extractIngredient(
                fuel, player.m_150109_(), new HashMap<>(), MaterialSources.getBackpackHandlers(player), network,
                CraftingPlanManager.isIngredientNbtExact(fuel), networkEnabled);
        if (input.m_41619_()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.material.missing",
                    SpecialRecipeHelper.getIngredientName(fuel));
            return false;
        }
        // If placeItem refuses the stack, the fuel has already left the player's storage, so it is
        // returned before the error is sent.
        if (!infuser.placeItem(input, recipe.getCookingTime())) {
            returnStack(player, network, networkEnabled, input);
            SpecialRecipeHelper.sendError(player, "message.craftflow.cursed_infuser.native_rejected");
            return false;
        }

        ItemStack output = recipe.m_8043_(player.m_284548_().m_9598_()).m_41777_();
        // The timeout handed to the tracker is the cooking time plus 1200, but never below 1200.
        // For example, cooking time 200 gives 1400, while a cooking time of -2000 still gives
        // 1200.
        AsyncSpecialOutputTracker.expectBuffered(player, infuser.m_58899_(), output, network,
                preferNetworkOutput, Math.max(1200, recipe.getCookingTime() + 1200));
        SpecialRecipeHelper.sendSuccess(player, "message.craftflow.cursed_infuser.started", output.m_41786_());
        return true;
    }

    /**
     * When the wireless binding applies, its value is returned even if it is null, and the nearby
     * search (arguments 8 and 4) is skipped. Both paths use available as their filter.
     */
    @Nullable
    private static CursedInfuserBlockEntity findInfuser(ServerPlayer player) {
        WirelessMachineBinding.Lookup<CursedInfuserBlockEntity> wireless =
                WirelessMachineBinding.lookup(player, CursedInfuserBlockEntity.class,
                        GoetyCursedInfuserIntegration::available);
        if (wireless.applicable()) {
            return wireless.value();
        }
        return SpecialRecipeHelper.findClosestNearby(player, CursedInfuserBlockEntity.class, 8, 4,
                GoetyCursedInfuserIntegration::available);
    }

    /**
     * An infuser counts as usable only when it has a level, the block directly below it matches
     * Blocks.f_50085_, and at least one of its item slots satisfies m_41619_. It is rejected if
     * every slot fails that test.
     */
    private static boolean available(CursedInfuserBlockEntity infuser) {
        if (infuser.m_58904_() == null || !infuser.m_58904_().m_8055_(infuser.m_58899_().m_7495_()).m_60713_(Blocks.f_50085_)) {
            return false;
        }
        for (ItemStack stack : infuser.getItems()) {
            if (stack.m_41619_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * With networkEnabled the stack goes to returnToBestStorage, which may use the network;
     * otherwise it goes straight back to the player. A stack for which m_41619_ holds is ignored.
     */
    private static void returnStack(ServerPlayer player, @Nullable Object network, boolean networkEnabled, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        if (networkEnabled) {
            SpecialRecipeHelper.returnToBestStorage(player, network, stack);
        } else {
            SpecialRecipeHelper.returnToPlayer(player, stack);
        }
    }
}
