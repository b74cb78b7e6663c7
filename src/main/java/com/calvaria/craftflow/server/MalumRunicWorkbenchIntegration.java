/*
 * Runs a runic workbench recipe for a player. The recipe is looked up by id, and a workbench with
 * an empty supplied inventory is found through a wireless binding or by scanning nearby blocks.
 * Both inputs are checked against every available stack, then extracted from the inventory, the
 * backpacks and the optional network. The primary input goes into the workbench's slot 0 and the
 * secondary into the player's main hand; then the workbench's own use handler is called and the
 * hand is restored. The output is awaited through AsyncSpecialOutputTracker, and on any failure
 * the taken items are returned and that wait is cancelled.
 */
package com.calvaria.craftflow.server;

import com.sammy.malum.common.block.curiosities.runic_workbench.RunicWorkbenchBlockEntity;
import com.sammy.malum.common.recipe.RunicWorkbenchRecipe;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandler;

import team.lodestar.lodestone.systems.blockentity.LodestoneBlockEntityInventory;

public final class MalumRunicWorkbenchIntegration {
    /**
     * Half-width of the cube scanned around the player's block position, so 17 by 17 by 17
     * positions are checked when no wireless binding applies.
     */
    private static final int SEARCH_RADIUS = 8;

    private MalumRunicWorkbenchIntegration() {
    }

    public static boolean isRunicWorkbenchRecipe(Recipe<?> recipe) {
        return recipe instanceof RunicWorkbenchRecipe;
    }

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        // Recipes of another type, or with an empty output, give null.
        if (!(recipe instanceof RunicWorkbenchRecipe runicRecipe) || runicRecipe.output.m_41619_()) {
            return null;
        }
        // There are exactly two requirements, primary then secondary, each with the count the
        // recipe declares; the same list also supplies the display stacks.
        List<IngredientRequirement> requirements = List.of(
            IngredientRequirement.of(runicRecipe.primaryInput.ingredient, runicRecipe.primaryInput.count),
            IngredientRequirement.of(runicRecipe.secondaryInput.ingredient, runicRecipe.secondaryInput.count)
        );
        return new CraftingPlanManager.SpecialRecipeEntry(
            runicRecipe.m_6423_(),
            runicRecipe.output.m_41777_(),
            requirements.stream().map(IngredientRequirement::displayStack).toList(),
            requirements
        );
    }

    public static void execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network, boolean remote,
        boolean outputRemote) {
        // The id is resolved again through the server's recipe manager, so an id naming no recipe,
        // or a recipe of another type, stops here before any item is moved.
        if (!(player.m_284548_().m_7465_().m_44043_(recipeId).orElse(null) instanceof RunicWorkbenchRecipe recipe)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.runic.not_recipe");
            return;
        }
        RunicWorkbenchBlockEntity workbench = findWorkbench(player);
        if (workbench == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.runic.machine_missing");
            return;
        }

        Inventory inventory = player.m_150109_();
        List<IItemHandler> handlers = MaterialSources.getBackpackHandlers(player);
        List<ItemStack> available = SpecialRecipeHelper.listAllAvailableStacks(inventory, handlers, network);
        // Both inputs are checked against one snapshot of available stacks before anything is
        // extracted, so a missing material ends the craft with nothing taken.
        if (!SpecialRecipeHelper.checkIngredientDryStacks(
            recipe.primaryInput.ingredient,
            recipe.primaryInput.count,
            available
        ) || !SpecialRecipeHelper.checkIngredientDryStacks(
            recipe.secondaryInput.ingredient,
            recipe.secondaryInput.count,
            available
        )) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.material.missing", recipe.output.m_41786_());
            return;
        }

        // Collects every stack pulled by both extractions so rollback can return all of them if
        // either input falls short.
        List<ItemStack> extracted = new ArrayList<>();
        ItemStack primary = extractStack(
            recipe.primaryInput.ingredient,
            recipe.primaryInput.count,
            player,
            handlers,
            network,
            remote,
            extracted
        );
        ItemStack secondary = extractStack(
            recipe.secondaryInput.ingredient,
            recipe.secondaryInput.count,
            player,
            handlers,
            network,
            remote,
            extracted
        );
        // An empty result from either input means the pull was short or gave stacks that could not
        // be merged, so everything taken so far goes back to storage.
        if (primary.m_41619_() || secondary.m_41619_()) {
            rollback(player, network, extracted);
            SpecialRecipeHelper.sendError(player, "message.craftflow.material.extract_failed");
            return;
        }

        LodestoneBlockEntityInventory machineInventory = workbench.getSuppliedInventory();
        machineInventory.setStackInSlot(0, primary);
        // The workbench takes the secondary input from the player's main hand
        ItemStack previousMainHand = player.m_21205_();
        player.m_21008_(InteractionHand.MAIN_HAND, secondary);
        // The tracker is told to expect the recipe output at this workbench position before use is
        // triggered, with 200 as its timeout argument; it is cancelled below if the craft does not
        // start.
        AsyncSpecialOutputTracker.expectBuffered(
            player,
            workbench.m_58899_(),
            recipe.output,
            network,
            outputRemote,
            200
        );
        InteractionResult result;
        // The finally block puts back the player's earlier main-hand stack even if the use handler
        // throws, and sends whatever was left in the hand, such as an unconsumed secondary input,
        // back to storage.
        try {
            result = workbench.onUse(player, InteractionHand.MAIN_HAND);
        } finally {
            ItemStack mainHandAfter = player.m_21205_();
            player.m_21008_(InteractionHand.MAIN_HAND, previousMainHand);
            if (!mainHandAfter.m_41619_()) {
                SpecialRecipeHelper.returnToBestStorage(player, network, mainHandAfter.m_41777_());
            }
        }

        // A copy of slot 0 after use shows whether the workbench consumed the primary input.
        ItemStack unused = machineInventory.getStackInSlot(0).m_41777_();
        // Success needs both an accepted interaction and an emptied slot. The slot is cleared
        // again and the tracker keeps waiting for the output.
        if (result.m_19077_() && unused.m_41619_()) {
            machineInventory.setStackInSlot(0, ItemStack.f_41583_);
            return;
        }

        // Any other outcome cancels the expected output and returns a leftover primary input
        // before the error is reported.
        AsyncSpecialOutputTracker.cancelBuffered(player, workbench.m_58899_(), recipe.output);
        if (!unused.m_41619_()) {
            machineInventory.setStackInSlot(0, ItemStack.f_41583_);
            SpecialRecipeHelper.returnToBestStorage(player, network, unused);
        }
        SpecialRecipeHelper.sendError(player, "message.craftflow.runic.start_failed");
    }

    @Nullable
    private static RunicWorkbenchBlockEntity findWorkbench(ServerPlayer player) {
        // When a wireless binding applies, its value is returned as is, even null, and the nearby
        // scan runs only when it does not apply.
        WirelessMachineBinding.Lookup<RunicWorkbenchBlockEntity> lookup = WirelessMachineBinding.lookup(
            player,
            RunicWorkbenchBlockEntity.class,
            workbench -> workbench.getSuppliedInventory().isEmpty()
        );
        if (lookup.applicable()) {
            return lookup.value();
        }
        BlockPos center = player.m_20183_();
        // Scans x, then y, then z from the negative corner and returns the first workbench with an
        // empty supplied inventory, which is not necessarily the closest one.
        for (int x = -SEARCH_RADIUS; x <= SEARCH_RADIUS; x++) {
            for (int y = -SEARCH_RADIUS; y <= SEARCH_RADIUS; y++) {
                for (int z = -SEARCH_RADIUS; z <= SEARCH_RADIUS; z++) {
                    if (player.m_284548_().m_7702_(center.m_7918_(x, y, z)) instanceof RunicWorkbenchBlockEntity workbench
                        && workbench.getSuppliedInventory().isEmpty()) {
                        return workbench;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Calls extractIngredient count times and merges the results into one stack. For count 3 of a
     * single item, the three pulls give a stack of 3. Each pulled stack is added to extracted
     * before it is merged, so the caller's rollback also covers pulls made before a failure.
     */
    private static ItemStack extractStack(Ingredient ingredient, int count, ServerPlayer player,
        List<IItemHandler> handlers, @Nullable Object network, boolean remote, List<ItemStack> extracted) {
        ItemStack group = ItemStack.f_41583_;
        // Shared by the iterations of this call only; the other input's extraction starts with its
        // own map.
        Map<net.minecraft.world.item.Item, Integer> taken = new HashMap<>();
        for (int i = 0; i < count; i++) {
            ItemStack stack = SpecialRecipeHelper.extractIngredient(
                ingredient,
                player.m_150109_(),
                taken,
                handlers,
                network,
                CraftingPlanManager.isIngredientNbtExact(ingredient),
                remote
            );
            if (stack.m_41619_()) {
                return ItemStack.f_41583_;
            }
            extracted.add(stack);
            if (group.m_41619_()) {
                group = stack.m_41777_();
            } else if (ItemStack.m_150942_(group, stack)) {
                group.m_41769_(stack.m_41613_());
            } else {
                return ItemStack.f_41583_;
            }
        }
        return group;
    }

    /**
     * Returns copies of every non-empty taken stack and clears the list, so a second call returns
     * nothing.
     */
    private static void rollback(ServerPlayer player, @Nullable Object network, List<ItemStack> extracted) {
        for (ItemStack stack : extracted) {
            if (!stack.m_41619_()) {
                SpecialRecipeHelper.returnToBestStorage(player, network, stack.m_41777_());
            }
        }
        extracted.clear();
    }
}
