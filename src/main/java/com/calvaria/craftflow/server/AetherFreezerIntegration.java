/*
 * Starts a freezer job for a player: it finds a freezer block entity, either by binding or by
 * scanning around the player, then pulls one recipe input and enough fuel from the player's
 * inventory, backpacks and network. It writes these into the machine's slots and registers the
 * expected output for later pickup. The recipe and machine are recognised by their runtime class
 * names, and the fuel table is read by reflection, so nothing here links against the freezer's own
 * types. createEntry turns a supported recipe into a one-input plan entry, and execute does the
 * work. When execute fails after extraction has begun, it clears the input slot, restores the
 * earlier fuel and returns each extracted stack.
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

public final class AetherFreezerIntegration {
    private static final String RECIPE = "com.aetherteam.aether.recipe.recipes.item.FreezingRecipe";
    private static final String MACHINE = "com.aetherteam.aether.blockentity.FreezerBlockEntity";
    private static final ResourceLocation BLOCK = ResourceLocation.fromNamespaceAndPath("aether", "freezer");
    /**
     * These are scan half-widths: 8 sideways and 4 up and down give a 17 by 9 by 17 box, or 2601
     * positions, around the player's block.
     */
    private static final int SEARCH_XZ = 8;
    private static final int SEARCH_Y = 4;

    private AetherFreezerIntegration() {}

    /**
     * Matches the exact runtime class name, so a subclass of the freezing recipe is not accepted.
     * The recipe must also be a cooking recipe with a non-empty ingredient list, and both
     * createEntry and execute rely on this before reading ingredients.
     */
    public static boolean isSupported(@Nullable Recipe<?> recipe) {
        return recipe != null && RECIPE.equals(recipe.getClass().getName())
                && recipe instanceof AbstractCookingRecipe
                && !recipe.m_7527_().isEmpty();
    }

    /**
     * Builds a plan entry with one requirement of a single input item. Returns null when the
     * recipe is unsupported or when no usable ingredient or non-empty output is found.
     */
    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!isSupported(recipe)) return null;

        // Takes the first ingredient that passes the filter, and falls back to Ingredient.f_43901_
        // when none does.
        Ingredient input = recipe.m_7527_().stream().filter(i -> !i.m_43947_()).findFirst().orElse(Ingredient.f_43901_);
        ItemStack output = output(recipe, level);
        if (input.m_43947_() || output.m_41619_()) return null;

        List<IngredientRequirement> requirements = List.of(IngredientRequirement.of(input, 1));
        return new CraftingPlanManager.SpecialRecipeEntry(
                recipe.m_6423_(),
                output,
                List.of(requirements.get(0).displayStack()),
                requirements
        );
    }

    /**
     * Returns true only after the machine is loaded and the output is registered. Every false
     * return sends the player an error, except when the id does not resolve to a supported recipe;
     * that case returns false silently.
     */
    public static boolean execute(ServerPlayer player, ResourceLocation recipeId,
                                  @Nullable Object network, boolean includeOptionalStorages, boolean outputRemote) {
        Recipe<?> recipe = player.m_284548_().m_7465_().m_44043_(recipeId).orElse(null);
        if (!isSupported(recipe)) return false;

        Machine machine = findMachine(player);
        if (machine == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.freezer.machine_missing");
            return false;
        }
        // Slot 0 holds the input and slot 2 the output, so either one being occupied counts as
        // busy. An occupied fuel slot 1 is allowed and is reused below.
        if (!machine.handler().getStackInSlot(0).m_41619_() || !machine.handler().getStackInSlot(2).m_41619_()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.freezer.machine_busy");
            return false;
        }

        // An empty fuel table stops the job before anything is extracted, and that includes the
        // case where the table cannot be read by reflection.
        Map<Item, Integer> fuels = freezingFuels();
        if (fuels.isEmpty()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.freezer.fuel_missing");
            return false;
        }

        List<IItemHandler> backpacks = MaterialSources.getBackpackHandlers(player);
        // One reserved map is passed to every extraction in this call. undo collects a copy of
        // each extracted stack so it can be returned on failure.
        Map<Item, Integer> reserved = new HashMap<>();
        List<ItemStack> undo = new ArrayList<>();
        // Snapshot of the fuel slot, which rollback writes back if the start fails.
        ItemStack oldFuel = machine.handler().getStackInSlot(1).m_41777_();

        try {
            // An item in the fuel slot that is not in the fuel table goes back to storage first.
            // oldFuel is then cleared, so a later rollback leaves the slot empty instead of
            // putting that item back.
            if (!oldFuel.m_41619_() && !fuels.containsKey(oldFuel.m_41720_())) {
                set(machine.handler(), 1, ItemStack.f_41583_);
                SpecialRecipeHelper.returnToBestStorage(player, network, oldFuel);
                oldFuel = ItemStack.f_41583_;
            }

            Ingredient input = recipe.m_7527_().stream().filter(i -> !i.m_43947_()).findFirst().orElse(Ingredient.f_43901_);
            ItemStack stack = SpecialRecipeHelper.extractIngredient(
                    input, player.m_150109_(), reserved, backpacks, network,
                    CraftingPlanManager.isIngredientNbtExact(input), includeOptionalStorages);
            // Failures are thrown as StartFailure so that every failure path shares one rollback
            // and return.
            if (stack.m_41619_()) throw new StartFailure("message.craftflow.material.extract_failed");
            undo.add(stack.m_41777_());
            // The extracted stack is already recorded in undo, so a rejected insert still gets it
            // returned to the player's storage.
            if (!set(machine.handler(), 0, stack.m_255036_(1))) {
                throw new StartFailure("message.craftflow.freezer.machine_rejected");
            }

            // Fuel already in the slot fixes the fuel type. Only an empty slot starts the search,
            // which picks the available stack whose item has the largest value in the fuel table.
            ItemStack fuel = machine.handler().getStackInSlot(1).m_41777_();
            if (fuel.m_41619_()) {
                fuel = SpecialRecipeHelper.listAllAvailableStacks(player.m_150109_(), backpacks, network).stream()
                        .filter(s -> fuels.containsKey(s.m_41720_()))
                        .max(Comparator.comparingInt(s -> fuels.getOrDefault(s.m_41720_(), 0)))
                        .orElse(ItemStack.f_41583_);
            }
            if (fuel.m_41619_()) throw new StartFailure("message.craftflow.freezer.fuel_missing");

            // Enough fuel items to cover the whole freezing time
            int burn = Math.max(1, fuels.getOrDefault(fuel.m_41720_(), 0));
            // Falls back to 200 when the recipe is not a cooking recipe.
            int recipeCook = recipe instanceof AbstractCookingRecipe cooking ? cooking.m_43753_() : 200;
            // This is ceiling division of cook time by the value of one fuel item. With cook 200
            // and value 80, (200 + 79) / 80 gives 3 items. burn is floored at 1 so the division
            // never divides by zero.
            int needed = Math.max(1, (recipeCook + burn - 1) / burn);
            // Fuel already in the slot counts toward the need: with 3 needed and 1 present, 2 more
            // are extracted. A slot holding more than needed gives 0.
            int missing = Math.max(0, needed - machine.handler().getStackInSlot(1).m_41613_());
            // Starts from the slot's current stack, or from fuel.m_255036_(0) when the slot is
            // empty, and grows by one for each extracted unit.
            ItemStack finalFuel = machine.handler().getStackInSlot(1).m_41619_() ? fuel.m_255036_(0)
                    : machine.handler().getStackInSlot(1).m_41777_();
            for (int i = 0; i < missing; i++) {
                // Each unit is extracted on its own, using an ingredient built from the chosen
                // fuel stack, with fuel.m_41782_() as the exact-match flag.
                ItemStack fuelUnit = SpecialRecipeHelper.extractIngredient(
                        Ingredient.m_43927_(fuel), player.m_150109_(), reserved, backpacks,
                        network, fuel.m_41782_(), includeOptionalStorages);
                if (fuelUnit.m_41619_()) throw new StartFailure("message.craftflow.freezer.fuel_missing");
                undo.add(fuelUnit.m_41777_());
                finalFuel.m_41769_(1);
            }
            if (!set(machine.handler(), 1, finalFuel)) {
                throw new StartFailure("message.craftflow.freezer.fuel_missing");
            }

            // Runs only after both slot writes have succeeded. The same block state is passed as
            // both the old and the new state.
            machine.entity().m_6596_();
            machine.level().m_7260_(machine.pos(), machine.entity().m_58900_(),
                    machine.entity().m_58900_(), 3);
            ItemStack output = output(recipe, player.m_284548_());
            // Watches output slot 2 for the recipe result. The limit passed is the larger of 6000
            // and cook time plus 1200, so a cook time of 200 gives 6000.
            AsyncSpecialOutputTracker.expectInSlot(player, machine.pos(), output, network, outputRemote,
                    Math.max(6000, recipeCook + 1200), 2);
            SpecialRecipeHelper.sendSuccess(player, "message.craftflow.freezer.started",
                    output.m_41786_());
            return true;
        } catch (StartFailure e) {
            rollback(machine, oldFuel);
            for (ItemStack s : undo) SpecialRecipeHelper.returnToBestStorage(player, network, s);
            SpecialRecipeHelper.sendError(player, e.key);
            return false;
        } catch (Throwable t) {
            rollback(machine, oldFuel);
            for (ItemStack s : undo) SpecialRecipeHelper.returnToBestStorage(player, network, s);
            CraftFlow.LOGGER.error("[AetherFreezer] failed to start {}", recipeId, t);
            SpecialRecipeHelper.sendError(player, "message.craftflow.freezer.start_failed");
            return false;
        }
    }

    /**
     * Clears the input slot and writes back the fuel snapshot. The output slot is not touched,
     * since execute only starts when it is empty.
     */
    private static void rollback(Machine machine, ItemStack oldFuel) {
        set(machine.handler(), 0, ItemStack.f_41583_);
        set(machine.handler(), 1, oldFuel.m_41777_());
        machine.entity().m_6596_();
    }

    /**
     * Writes a slot and reports whether the write took. A modifiable handler gets a copy set
     * directly and is then compared with the requested stack through ItemStack.m_41728_. Otherwise
     * an empty stack means extracting everything and checking that the slot reads empty, and a
     * non-empty stack must insert with no leftover.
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
        WirelessMachineBinding.BlockLookup bound = WirelessMachineBinding.lookupBlockPosition(player, BLOCK);
        if (bound.applicable() && bound.level() != null && bound.pos() != null) {
            Machine machine = machine(bound.level(), bound.pos());
            if (machine != null) return machine;
        }

        ServerLevel level = player.m_284548_();
        BlockPos center = player.m_20183_();
        for (int x = -SEARCH_XZ; x <= SEARCH_XZ; x++) {
            for (int y = -SEARCH_Y; y <= SEARCH_Y; y++) {
                for (int z = -SEARCH_XZ; z <= SEARCH_XZ; z++) {
                    Machine machine = machine(level, center.m_7918_(x, y, z));
                    if (machine != null) return machine;
                }
            }
        }
        return null;
    }

    @Nullable
    private static Machine machine(ServerLevel level, BlockPos pos) {
        // Accepts only a block entity with the exact class name, preferring its Forge item-handler
        // capability and falling back to wrapping it as a Container. Fewer than three slots is
        // refused because execute uses the input, fuel and output slots.
        BlockEntity entity = level.m_7702_(pos);
        if (entity == null || !MACHINE.equals(entity.getClass().getName())) return null;
        IItemHandler handler = entity.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .resolve().orElse(null);
        if (handler == null && entity instanceof Container container) {
            handler = new InvWrapper(container);
        }
        return handler != null && handler.getSlots() >= 3
                ? new Machine(level, pos, entity, handler) : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<Item, Integer> freezingFuels() {
        // Loads the class without initialising it and calls its static getFreezingMap. A missing
        // class or method, or a result that is not a map, gives an empty map, and a map result is
        // cast unchecked to item-to-value.
        try {
            Class<?> machine = Class.forName(MACHINE, false,
                    AetherFreezerIntegration.class.getClassLoader());
            Object map = machine.getMethod("getFreezingMap").invoke(null);
            return map instanceof Map<?, ?> ? (Map<Item, Integer>) map : Map.of();
        } catch (Throwable ignored) {
            return Map.of();
        }
    }

    /**
     * Prefers a reflective getResult value when it is a non-empty stack, and otherwise falls back
     * to m_8043_ with the level's m_9598_.
     */
    private static ItemStack output(Recipe<?> recipe, Level level) {
        Object value = invoke(recipe, "getResult");
        if (value instanceof ItemStack stack && !stack.m_41619_()) return stack.m_41777_();
        return recipe.m_8043_(level.m_9598_()).m_41777_();
    }

    @Nullable
    private static Object invoke(Object target, String name) {
        try {
            return target.getClass().getMethod(name).invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Holds everything execute needs from one lookup: level and position for the update call and
     * the output tracker, the entity to mark changed, and the handler for slot access.
     */
    private record Machine(ServerLevel level, BlockPos pos, BlockEntity entity, IItemHandler handler) {}

    /**
     * Checked exception carrying the message key sent to the player; it is thrown only inside
     * execute's try block to reach the rollback.
     */
    private static final class StartFailure extends Exception {
        private final String key;

        private StartFailure(String key) { this.key = key; }
    }
}
