/*
 * Connects a fermentation-tank recipe from another mod, recognised only by its runtime class name,
 * to the crafting-plan system. The recipe's fields are read by reflection into a RecipeData, which
 * feeds both the plan entry and execution. To run a recipe, the code finds a bound or nearby tank
 * and checks that it holds nothing. It then pulls ingredients and fluid and output containers from
 * the player's storage, loads the tank and sets its "open" block property to false. Outputs are
 * registered with AsyncSpecialOutputTracker until the tank reopens, and any failure drains the
 * tank and hands every extracted stack back.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

public final class YoukaiFermentationIntegration {

    /**
     * Compared with getClass().getName() exactly, so the mod's classes are never referenced at
     * compile time and a subclass of the recipe is not recognised.
     */
    private static final String RECIPE = "dev.xkmc.youkaishomecoming.content.pot.ferment.SimpleFermentationRecipe";
    private static final String MACHINE =
            "dev.xkmc.youkaishomecoming.content.pot.ferment.FermentationTankBlockEntity";
    private static final ResourceLocation BLOCK = ResourceLocation.fromNamespaceAndPath(
            "youkaishomecoming", "fermentation_tank");
    /**
     * The scan covers dx and dz from -8 to 8 and dy from -4 to 4, which is 17 × 9 × 17 = 2601
     * positions.
     */
    private static final int SEARCH_XZ = 8;
    private static final int SEARCH_Y = 4;

    private YoukaiFermentationIntegration() {}

    /**
     * Accepts only the exact recipe class, and only when data() can parse it, the primary stack
     * fails the m_41619_ check and at least one requirement was built. data() also returns null
     * when the recipe has an input fluid but no container item can be found for it.
     */
    public static boolean isSupported(@Nullable Recipe<?> recipe) {
        if (recipe == null || !RECIPE.equals(recipe.getClass().getName())) {
            return false;
        }
        RecipeData data = data(recipe);
        return data != null && !data.primary().m_41619_() && !data.requirements().isEmpty();
    }

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!isSupported(recipe)) {
            return null;
        }
        RecipeData data = data(recipe);
        if (data == null) {
            return null;
        }
        return new CraftingPlanManager.SpecialRecipeEntry(
                recipe.m_6423_(),
                data.primary().m_41777_(),
                data.requirements().stream().map(IngredientRequirement::displayStack).toList(),
                data.requirements());
    }

    /**
     * Steps run in a fixed order: find the machine, check it is idle, load the items, pour the
     * fluid, gather output containers, close the tank, then register the outputs. Returns true
     * only after every expectation has been registered.
     */
    public static boolean execute(
            net.minecraft.server.level.ServerPlayer player,
            ResourceLocation recipeId,
            @Nullable Object network,
            boolean materialStorage,
            boolean outputStorage
    ) {
        // An unknown id gives null here, and data(null) then makes the method return false with no
        // message.
        Recipe<?> recipe = player.m_284548_().m_7465_().m_44043_(recipeId).orElse(null);
        RecipeData data = data(recipe);
        if (data == null || data.primary().m_41619_()) {
            return false;
        }
        Machine machine = findMachine(player);
        if (machine == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.fermentation.machine_missing");
            return false;
        }
        // Refuses a tank whose slots or tanks already hold anything. This also lets rollback()
        // clear the whole tank without destroying contents that were there before.
        if (!ready(machine)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.fermentation.machine_busy");
            return false;
        }

        List<IItemHandler> backpackHandlers = MaterialSources.getBackpackHandlers(player);
        // One map is shared by every extract call in this run, so each extraction sees what
        // earlier ones in the same start already took.
        Map<Item, Integer> itemsUsedThisBatch = new HashMap<>();
        // Every stack taken from the player is recorded here, so a failure can return all of it.
        List<ItemStack> extracted = new ArrayList<>();
        // Containers left over after pouring the input fluid are collected here. Some may be
        // reused as output containers, and the rest go back to storage once the tank is closed.
        List<ItemStack> fluidRemainders = new ArrayList<>();
        List<ItemStack> itemRemainders = new ArrayList<>();
        try {
            // Ingredient i is offered to slot i, so ingredients fill the tank's slots in recipe
            // order.
            int slot = 0;
            for (Ingredient ingredient : data.ingredients()) {
                ItemStack stack = extract(ingredient, player, backpackHandlers, network,
                        itemsUsedThisBatch, materialStorage);
                if (stack.m_41619_()) {
                    throw new StartFailure("message.craftflow.material.extract_failed");
                }
                // The stack is recorded before it is offered to the tank, so it is returned even
                // if the tank rejects it.
                extracted.add(stack.m_41777_());
                ItemStack remainder = stack.getCraftingRemainingItem();
                if (!remainder.m_41619_()) {
                    itemRemainders.add(remainder.m_41777_());
                }
                // Any stack handed back by insertItem counts as a rejection and aborts the whole
                // start.
                ItemStack rejected = machine.items().insertItem(slot++, stack.m_255036_(1), false);
                if (!rejected.m_41619_()) {
                    throw new StartFailure("message.craftflow.fermentation.machine_rejected");
                }
            }

            // The container items are only the cost of the fluid. They never enter the tank; the
            // recipe's FluidStack is filled in directly.
            if (!data.inputFluid().isEmpty()) {
                if (data.inputFluidItem().m_41619_()) {
                    throw new StartFailure("message.craftflow.fermentation.fluid_container_missing");
                }
                // The container is extracted data().inputFluidItem().m_41613_() times, one
                // ingredient match per pass.
                for (int i = 0; i < data.inputFluidItem().m_41613_(); i++) {
                    ItemStack stack = extract(Ingredient.m_43927_(data.inputFluidItem()), player,
                            backpackHandlers, network, itemsUsedThisBatch, materialStorage);
                    if (stack.m_41619_()) {
                        throw new StartFailure("message.craftflow.fermentation.input_fluid_missing");
                    }
                    extracted.add(stack.m_41777_());
                    ItemStack remainder = stack.getCraftingRemainingItem();
                    // A BucketItem that reports no crafting remainder is still given
                    // Items.f_42446_ as its leftover container.
                    if (remainder.m_41619_() && stack.m_41720_() instanceof BucketItem) {
                        remainder = new ItemStack(Items.f_42446_);
                    }
                    if (!remainder.m_41619_()) {
                        fluidRemainders.add(remainder.m_41777_());
                    }
                }
                // A copy is filled so the recipe's FluidStack is left untouched. A partial fill
                // also fails; for example, 500 accepted out of 1000 requested aborts the start.
                int filled = machine.fluids().fill(data.inputFluid().copy(), IFluidHandler.FluidAction.EXECUTE);
                if (filled != data.inputFluid().getAmount()) {
                    throw new StartFailure("message.craftflow.fermentation.input_fluid_rejected");
                }
            }

            // Emptied fluid containers that match the output container are reused instead of extracted again
            int outputNeeded = data.outputContainer().m_41613_();
            // The list is walked from the end so remove(index) never shifts entries that are still
            // to be visited. For example, with an output container count of 2 and three matching
            // remainders, the last two are consumed, outputNeeded reaches 0 and the first goes
            // back to storage.
            for (int index = fluidRemainders.size() - 1;
                 index >= 0 && outputNeeded > 0;
                 index--) {
                ItemStack remainder = fluidRemainders.get(index);
                if (!data.outputContainer().m_41619_()
                        && ItemStack.m_150942_(remainder, data.outputContainer())) {
                    fluidRemainders.remove(index);
                    outputNeeded--;
                }
            }
            // Only the shortfall that reused remainders did not cover is pulled from storage.
            for (int i = 0; i < outputNeeded; i++) {
                ItemStack bottle = extract(Ingredient.m_43927_(data.outputContainer()), player,
                        backpackHandlers, network, itemsUsedThisBatch, materialStorage);
                if (bottle.m_41619_()) {
                    throw new StartFailure("message.craftflow.fermentation.output_container_missing");
                }
                extracted.add(bottle.m_41777_());
            }

            // isOpen() returns false for a block with no "open" property, so such a tank passes
            // this check.
            close(machine);
            if (isOpen(machine.entity())) {
                throw new StartFailure("message.craftflow.fermentation.start_failed");
            }

            // Leftover fluid containers go back only once the tank is closed and the start can no
            // longer fail.
            for (ItemStack remainder : fluidRemainders) {
                SpecialRecipeHelper.returnToBestStorage(player, network, remainder);
            }
            // The wait is at least 6000 and otherwise the recipe time plus 1200. For example, time
            // 1800 gives 3000, which is raised to 6000; time 8000 gives 9200.
            int timeout = Math.max(6000, data.time() + 1200);
            // The tank opens again once fermentation has finished
            BooleanSupplier finished = () -> isOpen(machine.entity());
            // Every expectation shares the same finished condition and timeout, so they all
            // resolve on the same reopening.
            for (ItemStack output : data.itemOutputs()) {
                AsyncSpecialOutputTracker.expectWhen(player, machine.pos(), output, network,
                        outputStorage, timeout, finished);
            }
            if (!data.outputFluid().isEmpty() && !data.fluidOutputItem().m_41619_()) {
                AsyncSpecialOutputTracker.expectFluidWhen(player, machine.pos(), data.outputFluid(),
                        data.fluidOutputItem(), network, outputStorage, timeout, finished);
            }
            // Crafting remainders are merged first, so two ingredients leaving the same item
            // create one expectation holding both.
            for (ItemStack remainder : aggregateStacks(itemRemainders)) {
                AsyncSpecialOutputTracker.expectWhen(player, machine.pos(), remainder, network,
                        outputStorage, timeout, finished);
            }
            SpecialRecipeHelper.sendSuccess(player, "message.craftflow.fermentation.started",
                    data.primary().m_41786_());
            return true;
        } catch (StartFailure failure) {
            rollback(machine);
            extracted.forEach(stack -> SpecialRecipeHelper.returnToBestStorage(player, network, stack));
            SpecialRecipeHelper.sendError(player, failure.key);
            return false;
        } catch (Throwable throwable) {
            rollback(machine);
            extracted.forEach(stack -> SpecialRecipeHelper.returnToBestStorage(player, network, stack));
            CraftFlow.LOGGER.error("[Fermentation] failed to start {}", recipeId, throwable);
            SpecialRecipeHelper.sendError(player, "message.craftflow.fermentation.start_failed");
            return false;
        }
    }

    /**
     * All extraction goes through SpecialRecipeHelper with the player's m_150109_() handler, the
     * backpacks and the network, and always passes false for the flag before materialStorage.
     */
    private static ItemStack extract(
            Ingredient ingredient,
            net.minecraft.server.level.ServerPlayer player,
            List<IItemHandler> backpackHandlers,
            @Nullable Object network,
            Map<Item, Integer> itemsUsedThisBatch,
            boolean materialStorage
    ) {
        return SpecialRecipeHelper.extractIngredient(
                ingredient, player.m_150109_(), itemsUsedThisBatch, backpackHandlers, network,
                false, materialStorage);
    }

    @Nullable
    private static RecipeData data(@Nullable Recipe<?> recipe) {
        if (recipe == null || !RECIPE.equals(recipe.getClass().getName())) {
            return null;
        }
        List<Ingredient> ingredients = ingredients(field(recipe, "ingredients"));
        List<ItemStack> results = aggregateStacks(stacks(field(recipe, "results")));
        FluidStack inputFluid = fluid(field(recipe, "inputFluid"));
        FluidStack outputFluid = fluid(field(recipe, "outputFluid"));
        ItemStack inputContainer = fluidItem(inputFluid);
        ItemStack outputContainer = fluidItem(outputFluid);
        ItemStack outputBottle = outputContainer.m_41619_()
                ? ItemStack.f_41583_
                : fluidContainer(outputFluid, outputContainer.m_41613_());
        List<IngredientRequirement> requirements = new ArrayList<>();
        for (Ingredient ingredient : ingredients) {
            requirements.add(IngredientRequirement.of(ingredient, 1));
        }
        if (!inputFluid.isEmpty()) {
            if (inputContainer.m_41619_()) {
                return null;
            }
            requirements.add(IngredientRequirement.of(inputContainer));
        }
        int outputContainerCount = outputBottle.m_41613_();
        if (!inputContainer.m_41619_() && !outputBottle.m_41619_()) {
            ItemStack remainder = inputContainer.getCraftingRemainingItem();
            if (!remainder.m_41619_() && ItemStack.m_150942_(remainder, outputBottle)) {
                outputContainerCount = Math.max(0, outputContainerCount - inputContainer.m_41613_());
            }
        }
        if (outputContainerCount > 0) {
            requirements.add(IngredientRequirement.of(outputBottle.m_255036_(outputContainerCount)));
        }
        // The first aggregated result is the primary stack; a recipe with no item results falls
        // back to its filled output container.
        ItemStack primary = !results.isEmpty() ? results.get(0).m_41777_() : outputContainer.m_41777_();
        return new RecipeData(
                ingredients, results, inputFluid, outputFluid, inputContainer, outputContainer,
                outputBottle, requirements, primary, intField(recipe, "time", 1800));
    }

    /**
     * Stacks are grouped by registry key plus "|" plus their tag when m_41782_ holds, so stacks
     * with different tags stay separate. The LinkedHashMap keeps the order in which each key first
     * appears, and only copies are changed, never the caller's stacks. List.copyOf makes the
     * result unmodifiable.
     */
    private static List<ItemStack> aggregateStacks(List<ItemStack> stacks) {
        Map<String, ItemStack> aggregated = new LinkedHashMap<>();
        for (ItemStack stack : stacks) {
            if (stack.m_41619_()) {
                continue;
            }
            String key = ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + "|"
                    + (stack.m_41782_() ? stack.m_41783_() : "");
            ItemStack existing = aggregated.get(key);
            if (existing == null) {
                aggregated.put(key, stack.m_41777_());
            } else {
                existing.m_41769_(stack.m_41613_());
            }
        }
        return List.copyOf(aggregated.values());
    }

    /**
     * Tries the mod's own YHFluidHandler.of(stack).toStack(stack) by reflection. If the class is
     * absent, a call throws or the result is rejected, it falls back to FluidUtil.getFilledBucket.
     */
    private static ItemStack fluidItem(FluidStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.f_41583_;
        }
        try {
            Class<?> handler = Class.forName(
                    "dev.xkmc.youkaishomecoming.content.item.fluid.YHFluidHandler",
                    false,
                    YoukaiFermentationIntegration.class.getClassLoader());
            Object instance = handler.getMethod("of", FluidStack.class).invoke(null, stack);
            Object item = invoke(instance, "toStack", stack);
            if (item instanceof ItemStack itemStack && !itemStack.m_41619_()) {
                return itemStack.m_41777_();
            }
        } catch (Throwable ignored) {
        }
        ItemStack fallback = FluidUtil.getFilledBucket(stack);
        return fallback.m_41619_() ? ItemStack.f_41583_ : fallback;
    }

    /**
     * Uses the handler's getContainer() Item with the requested count. Otherwise it takes the
     * crafting remainder of the filled bucket for the fluid, set to that count.
     */
    private static ItemStack fluidContainer(FluidStack stack, int count) {
        try {
            Class<?> handler = Class.forName(
                    "dev.xkmc.youkaishomecoming.content.item.fluid.YHFluidHandler",
                    false,
                    YoukaiFermentationIntegration.class.getClassLoader());
            Object instance = handler.getMethod("of", FluidStack.class).invoke(null, stack);
            Object container = invoke(instance, "getContainer");
            if (container instanceof net.minecraft.world.item.Item item) {
                return new ItemStack(item, count);
            }
        } catch (Throwable ignored) {
        }
        ItemStack fallback = FluidUtil.getFilledBucket(stack).getCraftingRemainingItem();
        return fallback.m_41619_() ? ItemStack.f_41583_ : fallback.m_255036_(count);
    }

    @Nullable
    private static Machine findMachine(net.minecraft.server.level.ServerPlayer player) {
        WirelessMachineBinding.BlockLookup wireless =
            WirelessMachineBinding.lookupBlockPosition(player, BLOCK);
        if (wireless.applicable() && wireless.level() != null && wireless.pos() != null) {
            Machine machine = machine(wireless.level(), wireless.pos());
            if (machine != null) {
                return machine;
            }
        }

        net.minecraft.server.level.ServerLevel level =
                player.m_284548_();
        BlockPos center = player.m_20183_();
        for (int dx = -SEARCH_XZ; dx <= SEARCH_XZ; dx++) {
            for (int dy = -SEARCH_Y; dy <= SEARCH_Y; dy++) {
                for (int dz = -SEARCH_XZ; dz <= SEARCH_XZ; dz++) {
                    Machine machine = machine(level, center.m_7918_(dx, dy, dz));
                    if (machine != null) {
                        return machine;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    private static Machine machine(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        BlockEntity entity = level.m_7702_(pos);
        if (entity == null || !MACHINE.equals(entity.getClass().getName())) {
            return null;
        }
        IItemHandler items = entity.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve().orElse(null);
        IFluidHandler fluids = entity.getCapability(ForgeCapabilities.FLUID_HANDLER).resolve().orElse(null);
        return items == null || fluids == null
                ? null
                : new Machine(level, pos, entity, items, fluids);
    }

    private static boolean ready(Machine machine) {
        for (int slot = 0; slot < machine.items().getSlots(); slot++) {
            if (!machine.items().getStackInSlot(slot).m_41619_()) {
                return false;
            }
        }
        for (int tank = 0; tank < machine.fluids().getTanks(); tank++) {
            if (!machine.fluids().getFluidInTank(tank).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the first BooleanProperty named "open" in the block state. A block without one always
     * counts as closed.
     */
    private static boolean isOpen(BlockEntity entity) {
        BlockState state = entity.m_58900_();
        for (Property<?> property : state.m_61147_()) {
            if (property instanceof BooleanProperty boolProperty
                    && "open".equals(boolProperty.m_61708_())) {
                return Boolean.TRUE.equals(state.m_61143_(boolProperty));
            }
        }
        return false;
    }

    /**
     * Writes the state with "open" set to false and flag 3. The block entity is marked through
     * m_6596_ even when no such property exists.
     */
    private static void close(Machine machine) {
        BlockState state = machine.entity().m_58900_();
        for (Property<?> property : state.m_61147_()) {
            if (property instanceof BooleanProperty boolProperty
                    && "open".equals(boolProperty.m_61708_())) {
                machine.level().m_7731_(machine.pos(), state.m_61124_(boolProperty, false), 3);
                break;
            }
        }
        machine.entity().m_6596_();
    }

    /**
     * Takes everything out of the tank, not just what this run inserted, and discards it. Players
     * get their items back only through the extracted list. drain is called once per tank with
     * Integer.MAX_VALUE on the whole handler.
     */
    private static void rollback(Machine machine) {
        for (int slot = 0; slot < machine.items().getSlots(); slot++) {
            machine.items().extractItem(slot, Integer.MAX_VALUE, false);
        }
        for (int tank = 0; tank < machine.fluids().getTanks(); tank++) {
            machine.fluids().drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.EXECUTE);
        }
        machine.entity().m_6596_();
    }

    /**
     * A field that is missing or not Iterable gives an empty list. Non-Ingredient elements and
     * ingredients for which m_43947_ holds are skipped.
     */
    private static List<Ingredient> ingredients(@Nullable Object value) {
        List<Ingredient> ingredients = new ArrayList<>();
        if (value instanceof Iterable<?> list) {
            for (Object element : list) {
                if (element instanceof Ingredient ingredient && !ingredient.m_43947_()) {
                    ingredients.add(ingredient);
                }
            }
        }
        return ingredients;
    }

    /**
     * Only ItemStack elements that fail m_41619_ are kept, and each is copied.
     */
    private static List<ItemStack> stacks(@Nullable Object value) {
        List<ItemStack> stacks = new ArrayList<>();
        if (value instanceof Iterable<?> list) {
            for (Object element : list) {
                if (element instanceof ItemStack stack && !stack.m_41619_()) {
                    stacks.add(stack.m_41777_());
                }
            }
        }
        return stacks;
    }

    private static FluidStack fluid(@Nullable Object value) {
        // Copied so later changes to RecipeData never write back into the recipe object.
        return value instanceof FluidStack fluid ? fluid.copy() : FluidStack.EMPTY;
    }

    /**
     * A number is clamped to at least 1, so a stored 0 or a negative value becomes 1. The fallback
     * applies only when the field is missing or is not a Number.
     */
    private static int intField(Object instance, String name, int fallback) {
        Object value = field(instance, name);
        return value instanceof Number number ? Math.max(1, number.intValue()) : fallback;
    }

    @Nullable
    private static Object field(Object instance, String name) {
        Class<?> type = instance.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(instance);
            } catch (Throwable ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    @Nullable
    private static Object invoke(@Nullable Object instance, String name, Object... args) {
        if (instance == null) {
            return null;
        }
        try {
            for (Method method : instance.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    return method.invoke(instance, args);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * A located tank together with the handlers taken from its capabilities, so execute and
     * rollback work on the same handler objects.
     */
    private record Machine(
            net.minecraft.server.level.ServerLevel level,
            BlockPos pos,
            BlockEntity entity,
            IItemHandler items,
            IFluidHandler fluids
    ) {
    }

    /**
     * inputFluidItem is the filled container that pays for the input fluid, fluidOutputItem is the
     * filled form of the output fluid, and outputContainer is the container stack the output fluid
     * needs. itemOutputs is the aggregated result list.
     */
    private record RecipeData(
            List<Ingredient> ingredients,
            List<ItemStack> itemOutputs,
            FluidStack inputFluid,
            FluidStack outputFluid,
            ItemStack inputFluidItem,
            ItemStack fluidOutputItem,
            ItemStack outputContainer,
            List<IngredientRequirement> requirements,
            ItemStack primary,
            int time
    ) {
    }

    /**
     * A checked exception carrying only a translation key for the error message; it never reaches
     * callers of execute.
     */
    private static final class StartFailure extends Exception {
        private final String key;

        private StartFailure(String key) {
            this.key = key;
        }
    }

}
