/*
 * Recognises one mod's cooler recipes and block entities by class name and turns them into planner
 * entries and running machine jobs. createEntry gives the planner one requirement per input plus
 * the recipe's container. execute finds a cooler and checks that it is idle. It then pulls each
 * input from the player's storages into slots 0 to 3 and the container into a separate container
 * slot, and hands the expected result to AsyncSpecialOutputTracker for slot 4. Members the mod's
 * classes may or may not have are reached by name through invoke.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Drives an Immortaler's Delight enchantal cooler: loads the inputs into slots 0-3 and the
 * recipe's container into the cooler's container slot, and expects the result in slot 4. Classes
 * are matched by name, so nothing here loads the mod's types directly.
 */
public final class ImmortalersDelightIntegration {
    private static final String RECIPE = "com.renyigesai.immortalers_delight.recipe.EnchantalCoolerRecipe";
    private static final String MACHINE =
            "com.renyigesai.immortalers_delight.block.enchantal_cooler.EnchantalCoolerBlockEntity";
    private static final ResourceLocation BLOCK =
            ResourceLocation.fromNamespaceAndPath("immortalers_delight", "enchantal_cooler");
    private static final int INPUT_SLOTS = 4;
    /**
     * The output slot index comes right after the four input slots, which is why machine() needs a
     * handler with at least five slots.
     */
    private static final int OUTPUT_SLOT = 4;
    /**
     * The scan covers x and z from -8 to 8 and y from -4 to 4 around the player: 17 by 9 by 17, or
     * 2601 positions.
     */
    private static final int SEARCH_XZ = 8;
    private static final int SEARCH_Y = 4;

    private ImmortalersDelightIntegration() {}

    public static boolean isEnchantalCoolerRecipe(@Nullable Recipe<?> recipe) {
        return recipe != null && RECIPE.equals(recipe.getClass().getName());
    }

    /** One requirement per non-empty ingredient, plus the container the cooler consumes. */
    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!isEnchantalCoolerRecipe(recipe)) return null;
        ItemStack output = recipe.m_8043_(level.m_9598_()).m_41777_();
        // Identical ingredients are not merged: a recipe that lists the same ingredient twice
        // gives two requirements of 1 each.
        List<IngredientRequirement> requirements = new ArrayList<>(inputs(recipe));
        if (output.m_41619_() || requirements.isEmpty()) return null;
        ItemStack container = container(recipe);
        // The container goes last, with count 1, after the inputs, and only when the recipe
        // reports one.
        if (!container.m_41619_()) requirements.add(IngredientRequirement.of(Ingredient.m_43927_(container), 1));
        return new CraftingPlanManager.SpecialRecipeEntry(recipe.m_6423_(), output,
                requirements.stream().map(IngredientRequirement::displayStack).toList(), requirements);
    }

    /**
     * Returns true once the cooler is loaded and its output is tracked. Every failure after
     * extraction begins empties the cooler again and returns the extracted stacks.
     */
    public static boolean execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network,
                                  boolean includeOptionalStorages, boolean outputRemote) {
        // The recipe is looked up again by id in the player's level, so an unknown id or a recipe
        // of another type ends here with false and no message.
        Recipe<?> recipe = player.m_284548_().m_7465_().m_44043_(recipeId).orElse(null);
        if (!isEnchantalCoolerRecipe(recipe)) return false;
        List<IngredientRequirement> inputs = inputs(recipe);
        ItemStack output = recipe.m_8043_(player.m_284548_().m_9598_()).m_41777_();
        // More than four inputs cannot fit slots 0 to 3, so the recipe is refused before any
        // machine search or extraction.
        if (output.m_41619_() || inputs.isEmpty() || inputs.size() > INPUT_SLOTS) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.enchantal_cooler.recipe_invalid");
            return false;
        }
        Machine machine = findMachine(player);
        if (machine == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.enchantal_cooler.machine_missing");
            return false;
        }
        // Requiring an idle cooler is what lets rollback just clear slots instead of restoring
        // what was there before.
        if (!isIdle(machine)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.enchantal_cooler.machine_busy");
            return false;
        }

        List<IItemHandler> backpacks = MaterialSources.getBackpackHandlers(player);
        // One reserved map and one backpack list are shared by every extraction in this call. undo
        // collects each pulled stack so the failure paths can hand them back.
        Map<Item, Integer> reserved = new HashMap<>();
        List<ItemStack> undo = new ArrayList<>();
        try {
            int slot = 0;
            for (IngredientRequirement requirement : inputs) {
                ItemStack stack = SpecialRecipeHelper.extractIngredient(requirement.ingredient(),
                        player.m_150109_(), reserved, backpacks, network,
                        CraftingPlanManager.isIngredientNbtExact(requirement.ingredient()), includeOptionalStorages);
                if (stack.m_41619_()) throw new StartFailure("message.craftflow.material.extract_failed");
                // The stack is recorded before it is placed, so a stack the machine refuses is
                // still returned by the failure path.
                undo.add(stack.m_41777_());
                // Inputs fill slots in ingredient order: the first requirement goes to slot 0 and
                // the fourth to slot 3.
                if (!set(machine.inventory(), slot++, stack)) {
                    throw new StartFailure("message.craftflow.enchantal_cooler.machine_rejected");
                }
            }
            ItemStack container = container(recipe);
            if (!container.m_41619_()) {
                // Unlike the inputs, which use isIngredientNbtExact, the container is matched
                // without NBT exactness.
                ItemStack stack = SpecialRecipeHelper.extractIngredient(Ingredient.m_43927_(container),
                        player.m_150109_(), reserved, backpacks, network, false, includeOptionalStorages);
                if (stack.m_41619_()) throw new StartFailure("message.craftflow.enchantal_cooler.container_missing");
                undo.add(stack.m_41777_());
                // A cooler without a container slot fails here after the container was already
                // pulled; undo returns it.
                if (machine.containerSlot() == null || !set(machine.containerSlot(), 0, stack)) {
                    throw new StartFailure("message.craftflow.enchantal_cooler.machine_rejected");
                }
            }
            machine.entity().m_6596_();
            machine.level().m_7260_(machine.pos(), machine.entity().m_58900_(), machine.entity().m_58900_(), 3);
            // The tracker receives the cooler's position, the output, the network, the
            // outputRemote choice and slot 4 as the slot to watch.
            AsyncSpecialOutputTracker.expectInSlot(player, machine.pos(), output, network, outputRemote, 6000,
                    OUTPUT_SLOT);
            SpecialRecipeHelper.sendSuccess(player, "message.craftflow.enchantal_cooler.started", output.m_41786_());
            return true;
        } catch (StartFailure e) {
            rollback(machine);
            for (ItemStack stack : undo) SpecialRecipeHelper.returnToBestStorage(player, network, stack);
            SpecialRecipeHelper.sendError(player, e.key);
            return false;
        } catch (Throwable t) {
            rollback(machine);
            for (ItemStack stack : undo) SpecialRecipeHelper.returnToBestStorage(player, network, stack);
            CraftFlow.LOGGER.error("[EnchantalCooler] failed to start {}", recipeId, t);
            SpecialRecipeHelper.sendError(player, "message.craftflow.enchantal_cooler.start_failed");
            return false;
        }
    }

    private static List<IngredientRequirement> inputs(Recipe<?> recipe) {
        List<IngredientRequirement> result = new ArrayList<>();
        for (Ingredient ingredient : recipe.m_7527_()) {
            // Empty ingredients are skipped, and each remaining one needs a count of 1.
            if (!ingredient.m_43947_()) result.add(IngredientRequirement.of(ingredient, 1));
        }
        return result;
    }

    private static ItemStack container(Recipe<?> recipe) {
        // The container comes from a public no-argument getContainer on the recipe. If there is
        // none, if it throws, or if it returns something other than an ItemStack, the recipe
        // counts as having no container.
        return invoke(recipe, "getContainer") instanceof ItemStack stack ? stack.m_41777_() : ItemStack.f_41583_;
    }

    /** Idle means the input and output slots and the container slot are all empty. */
    private static boolean isIdle(Machine machine) {
        // Slots 0 through 4 are checked, the four inputs and the output, so a finished result that
        // has not been collected also makes the cooler busy.
        for (int slot = 0; slot <= OUTPUT_SLOT; slot++) {
            if (!machine.inventory().getStackInSlot(slot).m_41619_()) return false;
        }
        // A cooler without a container slot is judged idle from its main slots alone.
        return machine.containerSlot() == null || machine.containerSlot().getStackInSlot(0).m_41619_();
    }

    /** Only valid because execute requires an idle cooler before it loads anything. */
    private static void rollback(Machine machine) {
        // Output slot 4 is left untouched because execute never places anything there.
        for (int slot = 0; slot < INPUT_SLOTS; slot++) set(machine.inventory(), slot, ItemStack.f_41583_);
        if (machine.containerSlot() != null) set(machine.containerSlot(), 0, ItemStack.f_41583_);
        machine.entity().m_6596_();
    }

    private static boolean set(IItemHandler handler, int slot, ItemStack stack) {
        // For a modifiable handler the stack is placed directly and the slot is read back and
        // compared with it, so a slot that alters or refuses the stack reports false.
        if (handler instanceof IItemHandlerModifiable modifiable) {
            modifiable.setStackInSlot(slot, stack.m_41777_());
            return ItemStack.m_41728_(modifiable.getStackInSlot(slot), stack);
        }
        // Other handlers can only be cleared by extracting as much as possible and then checking
        // the slot.
        if (stack.m_41619_()) {
            handler.extractItem(slot, Integer.MAX_VALUE, false);
            return handler.getStackInSlot(slot).m_41619_();
        }
        // An insert counts as success only if nothing is left over. A partial insert leaves the
        // accepted part in the slot and returns false.
        return handler.insertItem(slot, stack.m_41777_(), false).m_41619_();
    }

    @Nullable
    private static Machine findMachine(ServerPlayer player) {
        // A wireless binding is tried first; if it does not resolve to a usable cooler, the area
        // around the player is searched.
        WirelessMachineBinding.BlockLookup bound = WirelessMachineBinding.lookupBlockPosition(player, BLOCK);
        if (bound.applicable() && bound.level() != null && bound.pos() != null) {
            Machine machine = machine(bound.level(), bound.pos());
            if (machine != null) return machine;
        }
        // The scan always searches the player's own level, even when the binding pointed into
        // another one.
        ServerLevel level = player.m_284548_();
        BlockPos center = player.m_20183_();
        // The scan runs x, then y, then z from the negative corner and returns the first cooler
        // found, not the nearest: one at (-8, -4, -8) wins over one at (1, 0, 0).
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
        BlockEntity entity = level.m_7702_(pos);
        // Matching is by exact class name, so a subclass of the cooler's block entity is not
        // accepted.
        if (entity == null || !MACHINE.equals(entity.getClass().getName())) return null;
        IItemHandler inventory = entity.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve().orElse(null);
        // getContainerSlot may be missing. If it is, or if it returns something that is not an
        // IItemHandler, containerSlot stays null and any recipe with a container fails in execute.
        IItemHandler containerSlot = invoke(entity, "getContainerSlot") instanceof IItemHandler handler ? handler : null;
        // The main handler needs more than four slots so that output slot 4 exists.
        return inventory != null && inventory.getSlots() > OUTPUT_SLOT
                ? new Machine(level, pos, entity, inventory, containerSlot) : null;
    }

    @Nullable
    private static Object invoke(Object target, String name) {
        try {
            // getMethod finds only public methods without parameters. Any failure, including an
            // exception from the invoked method itself, yields null.
            return target.getClass().getMethod(name).invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private record Machine(ServerLevel level, BlockPos pos, BlockEntity entity, IItemHandler inventory,
                           @Nullable IItemHandler containerSlot) {}

    /**
     * Carries the translation key sent to the player; it is thrown only inside execute's try
     * block.
     */
    private static final class StartFailure extends Exception {
        private final String key;

        private StartFailure(String key) { this.key = key; }
    }
}
