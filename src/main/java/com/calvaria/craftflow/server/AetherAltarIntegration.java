/*
 * Lets the crafting planner drive an altar block entity from another mod, reaching it only by
 * class name, reflection and an item handler. isSupported gates both planner entry builders and
 * execute, and isFinalOnly splits recipes between ordinary and final-only entries. execute finds
 * an altar bound wirelessly or near the player, pulls one input and enough fuel from the player's
 * inventory, backpacks and network into slots 0 and 1, then hands the expected result in slot 2 to
 * AsyncSpecialOutputTracker. A failure after pulling starts restores the altar slots and returns
 * every consumed stack to storage.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.wrapper.InvWrapper;

public final class AetherAltarIntegration {
    /**
     * Recipe and block-entity classes are compared with getClass().getName(), so no compile-time
     * reference to them is needed.
     */
    private static final String RECIPE = "com.aetherteam.aether.recipe.recipes.item.EnchantingRecipe";
    private static final String REPAIR_RECIPE = "com.aetherteam.aether.recipe.recipes.item.AltarRepairRecipe";
    private static final String MACHINE = "com.aetherteam.aether.blockentity.AltarBlockEntity";
    private static final ResourceLocation BLOCK = ResourceLocation.fromNamespaceAndPath("aether", "altar");
    /**
     * The fallback scan runs x and z from -8 to 8 and y from -4 to 4 around the player, a 17 by 9
     * by 17 box of 2601 positions.
     */
    private static final int SEARCH_XZ = 8;
    private static final int SEARCH_Y = 4;

    private AetherAltarIntegration() {
    }

    /**
     * True only for the two named recipe classes that also extend AbstractCookingRecipe and have
     * at least one ingredient whose m_43947_ is false; null gives false.
     */
    public static boolean isSupported(@Nullable Recipe<?> recipe) {
        return recipe != null
                && (RECIPE.equals(recipe.getClass().getName()) || REPAIR_RECIPE.equals(recipe.getClass().getName()))
                && recipe instanceof AbstractCookingRecipe
                && recipe.m_7527_().stream().anyMatch(ingredient -> !ingredient.m_43947_());
    }

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        // Repair recipes go only to createFinalEntry, so a supported recipe yields at most one of
        // the two entry kinds.
        return isSupported(recipe) && !isFinalOnly(recipe) ? entry(recipe, level) : null;
    }

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createFinalEntry(Recipe<?> recipe, Level level) {
        return isSupported(recipe) && isFinalOnly(recipe) ? entry(recipe, level) : null;
    }

    public static boolean isFinalOnly(@Nullable Recipe<?> recipe) {
        return recipe != null && REPAIR_RECIPE.equals(recipe.getClass().getName());
    }

    @Nullable
    private static CraftingPlanManager.SpecialRecipeEntry entry(Recipe<?> recipe, Level level) {
        // The entry asks for exactly one unit of the first usable ingredient; null comes back when
        // either the input or the result is empty.
        Ingredient input = input(recipe);
        ItemStack result = output(recipe, level);
        if (input.m_43947_() || result.m_41619_()) {
            return null;
        }
        var requirements = List.of(IngredientRequirement.of(input, 1));
        return new CraftingPlanManager.SpecialRecipeEntry(recipe.m_6423_(), result,
                List.of(requirements.get(0).displayStack()), requirements);
    }

    public static boolean execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network,
                                  boolean includeOptionalStorages, boolean outputRemote) {
        // An unknown id gives null, which isSupported rejects without messaging the player.
        Recipe<?> recipe = player.m_284548_().m_7465_().m_44043_(recipeId).orElse(null);
        if (!isSupported(recipe)) return false;
        Machine machine = findMachine(player);
        if (machine == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.aether_altar.machine_missing");
            return false;
        }
        // Slot 0 holds the input and slot 2 the output, and either being occupied counts as busy;
        // the fuel in slot 1 may stay.
        if (!machine.handler().getStackInSlot(0).m_41619_() || !machine.handler().getStackInSlot(2).m_41619_()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.aether_altar.machine_busy");
            return false;
        }

        Map<Item, Integer> fuelMap = enchantingFuels();
        if (fuelMap.isEmpty()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.aether_altar.fuel_missing");
            return false;
        }
        List<IItemHandler> backpacks = MaterialSources.getBackpackHandlers(player);
        Map<Item, Integer> reserved = new HashMap<>();
        List<ItemStack> consumed = new ArrayList<>();
        // Copy taken before any change so rollback can put the fuel slot back.
        ItemStack oldFuel = machine.handler().getStackInSlot(1).m_41777_();
        try {
            // A stack the altar does not list as fuel is sent back to storage first; oldFuel is
            // then cleared so a rollback leaves the slot empty instead of duplicating that
            // returned stack.
            if (!oldFuel.m_41619_() && !fuelMap.containsKey(oldFuel.m_41720_())) {
                set(machine.handler(), 1, ItemStack.f_41583_);
                SpecialRecipeHelper.returnToBestStorage(player, network, oldFuel);
                oldFuel = ItemStack.f_41583_;
            }
            Ingredient inputIngredient = input(recipe);
            ItemStack input = SpecialRecipeHelper.extractIngredient(inputIngredient,
                    player.m_150109_(), reserved, backpacks, network,
                    CraftingPlanManager.isIngredientNbtExact(inputIngredient), includeOptionalStorages);
            if (input.m_41619_()) throw new StartFailure("message.craftflow.material.extract_failed");
            consumed.add(input.m_41777_());
            // Repair recipes produce the input itself with damage reset; others assemble against
            // the input, and the recipe's declared output is the fallback when that gives nothing.
            var result = isFinalOnly(recipe) ? repaired(input) : assemble(recipe, input, player.m_284548_());
            if (result.m_41619_()) result = output(recipe, player.m_284548_());
            if (result.m_41619_()) throw new StartFailure("message.craftflow.aether_altar.recipe_invalid");
            if (!set(machine.handler(), 0, input.m_255036_(1)))
                throw new StartFailure("message.craftflow.aether_altar.machine_rejected");

            // Fuel already in the slot fixes the fuel type; otherwise the available stack with the
            // highest fuel value is chosen, without extracting it yet.
            ItemStack fuel = machine.handler().getStackInSlot(1).m_41777_();
            if (fuel.m_41619_()) {
                fuel = SpecialRecipeHelper.listAllAvailableStacks(player.m_150109_(), backpacks, network)
                        .stream().filter(item -> fuelMap.containsKey(item.m_41720_()))
                        .max(Comparator.comparingInt(item -> fuelMap.getOrDefault(item.m_41720_(), 0)))
                        .orElse(ItemStack.f_41583_);
            }
            if (fuel.m_41619_()) throw new StartFailure("message.craftflow.aether_altar.fuel_missing");
            // units is one item's fuel value, floored at 1 so the division is safe; wanted is the
            // ceiling of cookTime over units. For example cookTime 500 and units 250 give (500 +
            // 249) / 250 = 2 items, and with one item already in the slot only 1 more is pulled.
            int units = Math.max(1, fuelMap.getOrDefault(fuel.m_41720_(), 0));
            int cookTime = recipe instanceof AbstractCookingRecipe cooking ? cooking.m_43753_() : 200;
            int wanted = Math.max(1, (cookTime + units - 1) / units);
            wanted = Math.max(0, wanted - machine.handler().getStackInSlot(1).m_41613_());
            // Starts from a zero-count copy of the chosen fuel when the slot is empty; each
            // extracted unit adds one, and the total is written back in one set call after the
            // loop.
            var storedFuel = machine.handler().getStackInSlot(1).m_41619_()
                    ? fuel.m_255036_(0) : machine.handler().getStackInSlot(1).m_41777_();
            for (int i = 0; i < wanted; i++) {
                ItemStack nextFuel = SpecialRecipeHelper.extractIngredient(
                        Ingredient.m_43927_(fuel), player.m_150109_(), reserved, backpacks, network,
                        fuel.m_41782_(), includeOptionalStorages);
                if (nextFuel.m_41619_()) throw new StartFailure("message.craftflow.aether_altar.fuel_missing");
                consumed.add(nextFuel.m_41777_());
                storedFuel.m_41769_(1);
            }
            if (!set(machine.handler(), 1, storedFuel))
                throw new StartFailure("message.craftflow.aether_altar.fuel_missing");
            machine.entity().m_6596_();
            machine.level().m_7260_(machine.pos(), machine.entity().m_58900_(), machine.entity().m_58900_(), 3);
            // The tracker watches output slot 2; its timeout is cookTime plus 1200 but never below
            // 6000, so a 500-tick recipe waits 6000 and a 5000-tick one waits 6200.
            AsyncSpecialOutputTracker.expectInSlot(player, machine.pos(), result, network, outputRemote,
                    Math.max(6000, cookTime + 1200), 2);
            SpecialRecipeHelper.sendSuccess(player, "message.craftflow.aether_altar.started", result.m_41786_());
            return true;
        } catch (StartFailure failure) {
            rollback(machine, oldFuel);
            for (ItemStack item : consumed) SpecialRecipeHelper.returnToBestStorage(player, network, item);
            SpecialRecipeHelper.sendError(player, failure.key);
            return false;
        } catch (Throwable error) {
            rollback(machine, oldFuel);
            for (ItemStack item : consumed) SpecialRecipeHelper.returnToBestStorage(player, network, item);
            CraftFlow.LOGGER.error("[AetherAltar] failed to start {}", recipeId, error);
            SpecialRecipeHelper.sendError(player, "message.craftflow.aether_altar.start_failed");
            return false;
        }
    }

    private static Ingredient input(Recipe<?> recipe) {
        // Falls back to Ingredient.f_43901_ when no ingredient passes the filter, which entry then
        // rejects.
        return recipe.m_7527_().stream().filter(ingredient -> !ingredient.m_43947_()).findFirst().orElse(Ingredient.f_43901_);
    }

    private static ItemStack repaired(ItemStack stack) {
        // Single-item copy whose damage is set to 0 only when m_41763_ holds for it.
        ItemStack repaired = stack.m_255036_(1);
        if (repaired.m_41763_()) repaired.m_41721_(0);
        return repaired;
    }

    private static ItemStack assemble(Recipe<?> recipe, ItemStack input, Level level) {
        // Unchecked cast: the recipe is assembled against a one-slot SimpleContainer holding a
        // single copy of the input.
        var container = new SimpleContainer(input.m_255036_(1));
        return ((Recipe<Container>) recipe).m_5874_(container, level.m_9598_());
    }

    /**
     * Clears the input slot and restores the saved fuel; slot 2 is left alone because execute only
     * starts while it is empty.
     */
    private static void rollback(Machine machine, ItemStack oldFuel) {
        set(machine.handler(), 0, ItemStack.f_41583_);
        set(machine.handler(), 1, oldFuel.m_41777_());
        machine.entity().m_6596_();
    }

    /**
     * Returns whether the slot ended up holding the stack. Modifiable handlers are overwritten and
     * compared; others are emptied by extracting everything, or filled by an insertion that must
     * leave no remainder.
     */
    private static boolean set(IItemHandler handler, int slot, ItemStack stack) {
        if (handler instanceof IItemHandlerModifiable modifiable) {
            modifiable.setStackInSlot(slot, stack.m_41777_());
            return ItemStack.m_41728_(modifiable.getStackInSlot(slot), stack);
        }
        if (stack.m_41619_()) {
            handler.extractItem(slot, Integer.MAX_VALUE, false);
            return handler.getStackInSlot(slot).m_41619_();
        }
        return handler.insertItem(slot, stack.m_41777_(), false).m_41619_();
    }

    @Nullable
    private static Machine findMachine(ServerPlayer player) {
        // A wireless binding wins when it resolves to a usable altar; otherwise the box is scanned
        // x-outermost and the first altar found is used.
        var bound = WirelessMachineBinding.lookupBlockPosition(player, BLOCK);
        if (bound.applicable() && bound.level() != null && bound.pos() != null) {
            Machine machine = machine(bound.level(), bound.pos());
            if (machine != null) return machine;
        }
        ServerLevel level = player.m_284548_();
        BlockPos origin = player.m_20183_();
        for (int x = -SEARCH_XZ; x <= SEARCH_XZ; x++) {
            for (int y = -SEARCH_Y; y <= SEARCH_Y; y++) {
                for (int z = -SEARCH_XZ; z <= SEARCH_XZ; z++) {
                    Machine machine = machine(level, origin.m_7918_(x, y, z));
                    if (machine != null) return machine;
                }
            }
        }
        return null;
    }

    @Nullable
    private static Machine machine(ServerLevel level, BlockPos pos) {
        BlockEntity entity = level.m_7702_(pos);
        if (entity == null || !MACHINE.equals(entity.getClass().getName())) return null;
        // Uses the item-handler capability, else wraps a plain Container; fewer than three slots
        // means input, fuel and output cannot all be addressed, so the block is skipped.
        IItemHandler handler = entity.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve().orElse(null);
        if (handler == null && entity instanceof Container container) handler = new InvWrapper(container);
        return handler == null || handler.getSlots() < 3 ? null : new Machine(level, pos, entity, handler);
    }

    private static Map<Item, Integer> enchantingFuels() {
        try {
            // Loads the altar class without initializing it and calls its static getEnchantingMap;
            // any exception or non-map result gives an empty map, which execute reports as missing
            // fuel.
            Class<?> machine = Class.forName(MACHINE, false, AetherAltarIntegration.class.getClassLoader());
            return machine.getMethod("getEnchantingMap").invoke(null) instanceof Map<?, ?> fuels
                    ? (Map<Item, Integer>) fuels : Map.of();
        } catch (Throwable ignored) {
            return Map.of();
        }
    }

    private static ItemStack output(Recipe<?> recipe, Level level) {
        // A non-empty result from a public getResult method is preferred; otherwise m_8043_ for
        // the level's registry access is used, copied either way.
        if (invoke(recipe, "getResult") instanceof ItemStack stack && !stack.m_41619_()) return stack.m_41777_();
        return recipe.m_8043_(level.m_9598_()).m_41777_();
    }

    @Nullable
    private static Object invoke(Object target, String method) {
        try {
            // Only public no-argument methods are found; any reflective failure yields null.
            return target.getClass().getMethod(method).invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Bundles what execute needs to write slots and push block updates for one altar.
     */
    private record Machine(ServerLevel level, BlockPos pos, BlockEntity entity, IItemHandler handler) {}

    /**
     * Checked exception carrying the message key sent to the player when execute aborts.
     */
    private static final class StartFailure extends Exception {
        private final String key;

        private StartFailure(String key) {
            this.key = key;
        }
    }
}
