/*
 * Starts cooking recipes on a cooking block that is either bound to the player remotely or found
 * near them, pulling the ingredients from the player's storage. Each recipe is sorted into a Kind
 * by its class name or vanilla recipe type. The Kind picks which blocks are searched, the slot
 * layout, the lit and heat checks and how items go into the machine. Members of third-party
 * recipes and block entities are reached only through invoke, field and staticField, which give
 * null instead of throwing. While execute loads a machine it records every stack it takes, so any
 * failure can clear the machine and hand those stacks back. Every Kind except YH_CUISINE finishes
 * later under an output tracker, while the cuisine board is driven to its result at once.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.SmokingRecipe;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.wrapper.InvWrapper;
import net.minecraftforge.registries.ForgeRegistries;

public final class CookingIntegration {
	/**
	 * Compared by exact class name in isCookingRecipe, kind and requirements, so only this class
	 * qualifies and subclasses of it do not.
	 */
	private static final String FD_RECIPE = "vectorwing.farmersdelight.common.crafting.CookingPotRecipe";
	/**
	 * Package prefix to which sub-package names are appended to decide which recipe classes count
	 * as cooking and which get the container requirement.
	 */
	private static final String YH_PREFIX = "dev.xkmc.youkaishomecoming.content.pot.";
	/**
	 * Block ids that preferredBlocks hands to the wireless binding lookup before any area scan is
	 * made.
	 */
	private static final ResourceLocation FURNACE = ResourceLocation.fromNamespaceAndPath("minecraft", "furnace");
	private static final ResourceLocation SMOKER = ResourceLocation.fromNamespaceAndPath("minecraft", "smoker");
	private static final ResourceLocation BLAST = ResourceLocation.fromNamespaceAndPath("minecraft", "blast_furnace");
	private static final ResourceLocation CAMPFIRE = ResourceLocation.fromNamespaceAndPath("minecraft", "campfire");
	private static final ResourceLocation SOUL_CAMPFIRE = ResourceLocation.fromNamespaceAndPath("minecraft",
			"soul_campfire");
	private static final ResourceLocation FD_POT = ResourceLocation.fromNamespaceAndPath("farmersdelight",
			"cooking_pot");
	/**
	 * Half-widths of the scan box around the player: with 8 and 4 the scan covers 17 × 9 × 17 =
	 * 2601 positions.
	 */
	private static final int SEARCH_XZ = 8;
	private static final int SEARCH_Y = 4;

	private CookingIntegration() {
	}

	/**
	 * Builds the ids of the blocks used by the YH kinds in preferredBlocks.
	 */
	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("youkaishomecoming", path);
	}

	/**
	 * Exclusions are tested first by exact class name, so those recipe classes return false even
	 * when a later test would have accepted them.
	 */
	public static boolean isCookingRecipe(@Nullable Recipe<?> recipe) {
		if (recipe == null)
			return false;
		String c = recipe.getClass().getName();
		/* Recipes of these machines are not handled here. */
		if (c.equals("vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe"))
			return false;
		if (c.equals("com.aetherteam.aether.recipe.recipes.item.FreezingRecipe"))
			return false;
		if (c.equals("com.aetherteam.aether.recipe.recipes.item.EnchantingRecipe")
				|| c.equals("com.aetherteam.aether.recipe.recipes.item.AltarRepairRecipe"))
			return false;
		// Kettle classes pass this test, but kind maps them to null, so isSupported is false for
		// them and findMachine finds nothing.
		return recipe instanceof AbstractCookingRecipe || FD_RECIPE.equals(c) || c.startsWith(YH_PREFIX + "cooking.")
				|| c.startsWith(YH_PREFIX + "moka.") || c.startsWith(YH_PREFIX + "steamer.")
				|| c.startsWith(YH_PREFIX + "rack.") || c.startsWith(YH_PREFIX + "kettle.")
				|| c.startsWith(YH_PREFIX + "table.recipe.");
	}

	/**
	 * Returns null for non-cooking recipes and when the output fails the m_41619_ check or no
	 * requirement is found. Otherwise it builds an entry keyed by the recipe id, with one display
	 * stack per requirement in requirement order. The output is resolved against the given level.
	 */
	@Nullable
	public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
		if (!isCookingRecipe(recipe))
			return null;
		ItemStack output = output(recipe, level);
		List<IngredientRequirement> requirements = requirements(recipe);
		if (output.m_41619_() || requirements.isEmpty())
			return null;
		return new CraftingPlanManager.SpecialRecipeEntry(recipe.m_6423_(), output,
				requirements.stream().map(IngredientRequirement::displayStack).toList(), requirements);
	}

	/**
	 * Resolves the output with a null level, so vanilla cooking recipes skip the registry-based
	 * branch of output and are read through its reflective lookups. A recipe with no Kind is never
	 * supported.
	 */
	public static boolean isSupported(@Nullable Recipe<?> recipe) {
		return isCookingRecipe(recipe) && kind(recipe) != null && !output(recipe, null).m_41619_()
				&& !requirements(recipe).isEmpty();
	}

	/**
	 * True for every cooking recipe except the cuisine-board ones, including recipes whose kind is
	 * null.
	 */
	public static boolean isAsync(@Nullable Recipe<?> recipe) {
		return isCookingRecipe(recipe) && kind(recipe) != Kind.YH_CUISINE;
	}

	/**
	 * Checks run in a fixed order before any item is taken: the recipe must resolve, a machine
	 * must be found, it must be idle, a campfire must be lit and a heat-requiring machine must be
	 * heated. Each failure sends its own message and returns false. True means the machine was
	 * loaded and tracked, or, for the cuisine board, that the result was already produced.
	 */
	public static boolean execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network,
			boolean includeOptionalStorages, boolean outputRemote) {
		// The recipe is looked up by id in the recipe manager of the player's own level.
		Recipe<?> recipe = player.m_284548_().m_7465_().m_44043_(recipeId).orElse(null);
		if (!isCookingRecipe(recipe)) {
			return false;
		}
		ItemStack expectedOutput = output(recipe, player.m_284548_());
		List<IngredientRequirement> requirements = requirements(recipe);
		if (expectedOutput.m_41619_() || requirements.isEmpty()) {
			SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.recipe_invalid");
			return false;
		}
		// Bound blocks are tried before the area scan, so a bound machine wins over a closer one.
		Machine machine = findMachine(player, recipe);
		if (machine == null) {
			SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.machine_missing", displayName(recipe));
			return false;
		}
		// A machine that is found but still holds items is reported as busy; the search never goes
		// on to look for another machine.
		if (!ready(machine)) {
			SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.machine_busy", machineName(machine),
					machine.pos.m_123344_());
			return false;
		}
		if (machine.kind == Kind.CAMPFIRE && !isLit(machine.level, machine.pos)) {
			SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.campfire_unlit");
			return false;
		}
		if (requiresHeat(machine.kind) && !isHeated(machine.entity)) {
			SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.not_heated", machineName(machine));
			return false;
		}
		// extracted keeps a copy of every stack taken, so that rollback can return them all.
		// reserved is shared by every extraction in this run, including the ones in
		// executeCuisine, which receives both lists.
		List<ItemStack> extracted = new ArrayList<>();
		List<IItemHandler> backpacks = MaterialSources.getBackpackHandlers(player);
		Map<Item, Integer> reserved = new HashMap<>();
		// Everything after this point runs under a catch-all, so an unexpected error still clears
		// the machine and returns the items.
		try {
			if (machine.kind == Kind.YH_CUISINE) {
				return executeCuisine(player, recipe, machine, expectedOutput, network, includeOptionalStorages,
						outputRemote, backpacks, reserved, extracted);
			}
			// Counts only stacks placed through handler slots. Campfire, drying-rack and accepted
			// tryAddItem insertions do not advance it.
			int inputSlot = 0;
			// The container requirement is dropped here because the container is inserted
			// separately further down.
			for (IngredientRequirement requirement : executionRequirements(recipe)) {
				// One extraction per unit: a requirement with count 2 would make two calls and
				// fill two slots. requirements always builds count 1.
				for (int i = 0; i < requirement.count(); i++) {
					ItemStack stack = SpecialRecipeHelper.extractIngredient(requirement.ingredient(),
							player.m_150109_(), reserved, backpacks, network,
							CraftingPlanManager.isIngredientNbtExact(requirement.ingredient()), includeOptionalStorages);
					if (stack.m_41619_()) {
						// The machine is emptied first and the recorded copies are returned
						// afterwards, so the loaded items are not handed back twice.
						rollbackMachine(machine);
						rollback(player, network, extracted);
						SpecialRecipeHelper.sendError(player, "message.craftflow.material.extract_failed");
						return false;
					}
					extracted.add(stack.m_41777_());
					// Each unit goes onto the campfire on its own, using the recipe's process
					// time. A refusal rolls back everything taken so far.
					if (machine.kind == Kind.CAMPFIRE && machine.entity instanceof CampfireBlockEntity campfire) {
						if (!campfire.m_238284_(player, stack, processTime(recipe))) {
							rollbackMachine(machine);
							rollback(player, network, extracted);
							SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.machine_rejected",
									machineName(machine));
							return false;
						}
						continue;
					}
					// A missing placeFood method or a non-Boolean result counts as a refusal, the
					// same as false.
					if (machine.kind == Kind.YH_DRYING) {
						if (!(invoke(machine.entity, "placeFood", stack,
								processTime(recipe)) instanceof Boolean accepted) || !accepted) {
							rollbackMachine(machine);
							rollback(player, network, extracted);
							SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.machine_rejected",
									machineName(machine));
							return false;
						}
						continue;
					}
					// If tryAddItem is missing or returns no Boolean, the code falls through to
					// the handler slots below. False is a refusal, and true counts the unit as
					// placed.
					if (machine.kind == Kind.YH_COOKING) {
						if (!(invoke(machine.entity, "tryAddItem", stack,
								false) instanceof Boolean accepted)) {
							/* Without a usable tryAddItem, fall back to the handler slots. */
						} else if (!accepted) {
							rollbackMachine(machine);
							rollback(player, network, extracted);
							SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.machine_rejected",
									machineName(machine));
							return false;
						} else {
							continue;
						}
					}
					// Limits insertion to the Kind's input slots, for example 1 for a furnace or 6
					// for the FD_POT kind.
					if (inputSlot >= inputSlots(machine)) {
						rollbackMachine(machine);
						rollback(player, network, extracted);
						SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.too_many_inputs",
								machineName(machine));
						return false;
					}
					if (!setSlot(machine.handler, inputSlot, stack)) {
						rollbackMachine(machine);
						rollback(player, network, extracted);
						SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.machine_rejected",
								machineName(machine));
						return false;
					}
					inputSlot++;
				}
			}
			// The container goes into containerSlot only for kinds that fill slots directly. It is
			// extracted without the exact-NBT flag.
			ItemStack container = container(recipe);
			if (!container.m_41619_() && machine.kind != Kind.CAMPFIRE && machine.kind != Kind.YH_DRYING
					&& machine.kind != Kind.YH_COOKING) {
				ItemStack containerStack = SpecialRecipeHelper.extractIngredient(Ingredient.m_43927_(container),
						player.m_150109_(), reserved, backpacks, network, false, includeOptionalStorages);
				if (containerStack.m_41619_()) {
					rollbackMachine(machine);
					rollback(player, network, extracted);
					SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.container_missing");
					return false;
				}
				extracted.add(containerStack.m_41777_());
				if (!setSlot(machine.handler, containerSlot(machine), containerStack)) {
					rollbackMachine(machine);
					rollback(player, network, extracted);
					SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.machine_rejected",
							machineName(machine));
					return false;
				}
			}
			// Fuel is taken only when slot 1 fails the m_41619_ check. ready ignores slot 1, so
			// fuel already in it is reused. Any item that is a key of the furnace fuel map is
			// accepted as fuel.
			if (isFurnace(machine.kind) && machine.handler != null && machine.handler.getStackInSlot(1).m_41619_()) {
				ItemStack fuel = SpecialRecipeHelper.extractIngredient(Ingredient.m_43921_(
						AbstractFurnaceBlockEntity.m_58423_().keySet().stream().map(ItemStack::new)),
						player.m_150109_(), reserved, backpacks, network, false, includeOptionalStorages);
				if (fuel.m_41619_() || !setSlot(machine.handler, 1, fuel)) {
					rollbackMachine(machine);
					rollback(player, network, extracted);
					// The fuel is not yet in extracted at this point, so it is returned on its
					// own.
					if (!fuel.m_41619_())
						rollback(player, network, List.of(fuel));
					SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.fuel_missing",
							machineName(machine));
					return false;
				}
				extracted.add(fuel.m_41777_());
			}
			int[] outputSlots = outputSlots(machine.kind);
			// The time limit is the larger of 6000 and 20 × process time: 200 gives 4000 and so
			// 6000, while 400 gives 8000.
			int ttl = Math.max(6000, processTime(recipe) * 20);
			trackOutputs(player, recipe, machine.pos, expectedOutput, network, outputRemote, ttl,
					outputSlots);
			// The block entity is flagged as changed and an update is pushed only after every
			// insertion has succeeded.
			markChanged(machine);
			SpecialRecipeHelper.sendSuccess(player, "message.craftflow.cooking.started", machineName(machine),
					expectedOutput.m_41786_());
			return true;
		} catch (Throwable e) {
			rollbackMachine(machine);
			rollback(player, network, extracted);
			CraftFlow.LOGGER.error("[Cooking] execution failed for {}", recipeId, e);
			SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.start_failed", machineName(machine));
			return false;
		}
	}

	/**
	 * For each requirement: take one unit, ask the board how many units the step costs, take the
	 * rest of that cost, then call addItem. After all steps, the board is driven to completion and
	 * its result must match the expected output. The result is recorded at once instead of being
	 * tracked.
	 */
	private static boolean executeCuisine(ServerPlayer player, Recipe<?> recipe, Machine machine,
			ItemStack expectedOutput, @Nullable Object network, boolean includeOptionalStorages, boolean outputRemote,
			List<IItemHandler> backpacks, Map<Item, Integer> reserved, List<ItemStack> extracted) {
		int step = 0;
		for (IngredientRequirement requirement : requirements(recipe)) {
			// Unlike the slot path, this extraction never asks for exact NBT.
			ItemStack input = SpecialRecipeHelper.extractIngredient(requirement.ingredient(), player.m_150109_(),
					reserved, backpacks, network, false, includeOptionalStorages);
			if (input.m_41619_()) {
				rollbackMachine(machine);
				rollback(player, network, extracted);
				SpecialRecipeHelper.sendError(player, "message.craftflow.material.extract_failed");
				return false;
			}
			extracted.add(input.m_41777_());
			// prepareCuisineStep may advance the board with empty additions before this item is
			// accepted, and it returns 0 when the item cannot be placed.
			int cost = prepareCuisineStep(machine, input);
			if (cost <= 0) {
				rollbackMachine(machine);
				rollback(player, network, extracted);
				CraftFlow.LOGGER.warn("[Cooking] cuisine board rejected recipe {} step {} item {}", recipe.m_6423_(),
						step, ForgeRegistries.ITEMS.getKey(input.m_41720_()));
				SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.machine_rejected",
						machineName(machine));
				return false;
			}
			// A cost of 3 makes two more extractions of a copy of the first stack. Each must pass
			// m_150942_ against it and is merged into input before the single addItem call.
			for (int i = 1; i < cost; i++) {
				ItemStack duplicate = SpecialRecipeHelper.extractIngredient(
						Ingredient.m_43927_(input.m_41777_()), player.m_150109_(), reserved, backpacks, network,
						input.m_41782_(), includeOptionalStorages);
				// A mismatching extra stack is not yet in extracted, so it is returned separately.
				if (duplicate.m_41619_() || !ItemStack.m_150942_(input, duplicate)) {
					rollbackMachine(machine);
					rollback(player, network, extracted);
					if (!duplicate.m_41619_())
						rollback(player, network, List.of(duplicate));
					SpecialRecipeHelper.sendError(player, "message.craftflow.material.extract_failed");
					return false;
				}
				extracted.add(duplicate.m_41777_());
				input.m_41769_(duplicate.m_41613_());
			}
			// addItem must return a positive Number; anything else, including a missing method,
			// aborts the recipe.
			Object next = invoke(machine.entity, "addItem", input);
			if (!(next instanceof Number n) || n.intValue() <= 0) {
				rollbackMachine(machine);
				rollback(player, network, extracted);
				CraftFlow.LOGGER.warn("[Cooking] cuisine board failed recipe {} step {} item {} cost {}",
						recipe.m_6423_(), step, ForgeRegistries.ITEMS.getKey(input.m_41720_()), cost);
				SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.machine_rejected",
						machineName(machine));
				return false;
			}
			step++;
		}
		if (!prepareCuisineCompletion(machine)) {
			rollbackMachine(machine);
			rollback(player, network, extracted);
			CraftFlow.LOGGER.warn("[Cooking] cuisine board could not finalize recipe {} after {} ingredient steps",
					recipe.m_6423_(), step);
			SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.machine_rejected",
					machineName(machine));
			return false;
		}
		// The output is compared with the expected stack by m_41728_. Only on a match is the board
		// cleared and the stack recorded for the player.
		ItemStack output = takeCuisineOutput(machine);
		if (!output.m_41619_() && ItemStack.m_41728_(output, expectedOutput)) {
			invoke(machine.entity, "clear");
			SpecialRecipeHelper.recordExecutionOutput(player, output);
			SpecialRecipeHelper.sendSuccess(player, "message.craftflow.cooking.completed", machineName(machine),
					expectedOutput.m_41786_());
			return true;
		}
		rollbackMachine(machine);
		rollback(player, network, extracted);
		CraftFlow.LOGGER.warn("[Cooking] cuisine board produced unexpected result for {}: expected {}, got {}",
				recipe.m_6423_(), expectedOutput, output);
		SpecialRecipeHelper.sendError(player, "message.craftflow.cooking.machine_rejected", machineName(machine));
		return false;
	}

	/**
	 * Asks the board's model to complete against the level and copies the stack held in the
	 * returned Optional. Any other result gives ItemStack.f_41583_.
	 */
	private static ItemStack takeCuisineOutput(Machine machine) {
		Object result = invoke(invoke(machine.entity, "getModel"), "complete", machine.level);
		if (result instanceof Optional<?> optional && optional.orElse(null) instanceof ItemStack stack)
			return stack.m_41777_();
		return ItemStack.f_41583_;
	}

	/**
	 * Tries at most 16 rounds. A round succeeds as soon as complete returns a present Optional,
	 * and otherwise feeds an empty stack to addItem to advance the board. A missing model, a
	 * non-positive addItem result or running out of rounds gives false.
	 */
	private static boolean prepareCuisineCompletion(Machine machine) {
		for (int i = 0; i < 16; i++) {
			Object model = invoke(machine.entity, "getModel");
			if (model == null)
				return false;
			Object complete = invoke(model, "complete", machine.level);
			if (complete instanceof Optional<?> optional && optional.isPresent())
				return true;
			Object progressed = invoke(machine.entity, "addItem", ItemStack.f_41583_);
			if (!(progressed instanceof Number number) || number.intValue() <= 0)
				return false;
		}
		return false;
	}

	private static void cancelTrackedOutputs(ServerPlayer player, Recipe<?> recipe, BlockPos pos, ItemStack expected) {
		AsyncSpecialOutputTracker.cancel(player, pos, expected);
		for (ItemStack stack : allOutputs(recipe)) {
			AsyncSpecialOutputTracker.cancel(player, pos, stack);
		}
	}

	/**
	 * Tries at most 16 rounds. When find on the model returns a present Optional for a copy of
	 * input, the cost comes from getCost, raised to at least 1, or is 1 if not a Number; a getCost
	 * of 0 therefore gives 1. When the model cannot take an empty step, or the empty addItem does
	 * not return a positive number, the result is 0, as it is after 16 rounds.
	 */
	private static int prepareCuisineStep(Machine machine, ItemStack input) {
		for (int i = 0; i < 16; i++) {
			Object model = invoke(machine.entity, "getModel");
			if (model == null)
				return 0;
			Object queryResult = invoke(model, "find", machine.level, input.m_41777_());
			if (queryResult instanceof Optional<?> optional && optional.isPresent()) {
				Object cost = invoke(optional.get(), "getCost", model);
				return cost instanceof Number n ? Math.max(1, n.intValue()) : 1;
			}
			Object emptyQueryResult = invoke(model, "find", machine.level, ItemStack.f_41583_);
			if (!(emptyQueryResult instanceof Optional<?> empty) || empty.isEmpty())
				return 0;
			Object progress = invoke(machine.entity, "addItem", ItemStack.f_41583_);
			if (!(progress instanceof Number number) || number.intValue() <= 0)
				return 0;
		}
		return 0;
	}

	/**
	 * The expected stack is tracked in the Kind's output slots when it has any, and otherwise by
	 * position only. Every other recipe output is then tracked by position.
	 */
	private static void trackOutputs(ServerPlayer player, Recipe<?> recipe, BlockPos pos, ItemStack expected,
			@Nullable Object network, boolean outputRemote, int ttl, int[] outputSlots) {
		if (outputSlots.length == 0) {
			AsyncSpecialOutputTracker.expect(player, pos, expected, network, outputRemote, ttl);
		} else {
			AsyncSpecialOutputTracker.expectInSlot(player, pos, expected, network, outputRemote, ttl,
					outputSlots);
		}
		// Skips only the first output equal to the expected stack, including its count, so that
		// stack is not tracked twice while further equal entries still are.
		boolean expectedAlreadyTracked = false;
		for (ItemStack stack : allOutputs(recipe)) {
			if (!expectedAlreadyTracked && ItemStack.m_150942_(stack, expected)
					&& stack.m_41613_() == expected.m_41613_()) {
				expectedAlreadyTracked = true;
				continue;
			}
			AsyncSpecialOutputTracker.expect(player, pos, stack, network, outputRemote, ttl);
		}
	}

	/**
	 * Each stack is handed back separately to whichever storage returnToBestStorage chooses.
	 */
	private static void rollback(ServerPlayer player, @Nullable Object network, List<ItemStack> stacks) {
		for (ItemStack stack : stacks) {
			SpecialRecipeHelper.returnToBestStorage(player, network, stack);
		}
	}

	/**
	 * Campfires and cuisine boards are cleared through their own calls. Other machines have every
	 * handler slot emptied except furnace slot 1, so fuel stays. The stacks taken out are dropped,
	 * because rollback returns the recorded copies.
	 */
	private static void rollbackMachine(Machine machine) {
		if (machine.kind == Kind.CAMPFIRE && machine.entity instanceof CampfireBlockEntity campfire) {
			campfire.m_6211_();
			return;
		}
		if (machine.kind == Kind.YH_CUISINE) {
			invoke(machine.entity, "clear");
			return;
		}
		if (machine.handler == null)
			return;
		for (int i = 0; i < machine.handler.getSlots(); i++) {
			if (!isFurnace(machine.kind) || i != 1)
				machine.handler.extractItem(i, machine.handler.getStackInSlot(i).m_41613_(), false);
		}
	}

	/**
	 * A null handler or an out-of-range slot gives false. A modifiable handler gets a copy set
	 * directly and must then hold at least the requested count. Otherwise insertItem runs for
	 * real, and only a remainder that passes m_41619_ counts as success.
	 */
	private static boolean setSlot(@Nullable IItemHandler handler, int slot, ItemStack stack) {
		if (handler == null || slot < 0 || slot >= handler.getSlots())
			return false;
		if (handler instanceof IItemHandlerModifiable modifiable) {
			modifiable.setStackInSlot(slot, stack.m_41777_());
			return handler.getStackInSlot(slot).m_41613_() >= stack.m_41613_();
		}
		return handler.insertItem(slot, stack.m_41777_(), false).m_41619_();
	}

	private static void markChanged(Machine machine) {
		machine.entity.m_6596_();
		// Passes the current state as both old and new with flag 3.
		machine.level.m_7260_(machine.pos, machine.entity.m_58900_(), machine.entity.m_58900_(), 3);
	}

	/**
	 * A campfire is idle when every item slot passes m_41619_. A cuisine board is idle when its
	 * contents list is empty, or when the field cannot be read as a List. A machine with no
	 * handler counts as idle; otherwise every slot except furnace slot 1 must pass m_41619_.
	 */
	private static boolean ready(Machine machine) {
		if (machine.kind == Kind.CAMPFIRE && machine.entity instanceof CampfireBlockEntity campfire) {
			return campfire.m_59065_().stream().allMatch(ItemStack::m_41619_);
		}
		if (machine.kind == Kind.YH_CUISINE) {
			return !(field(machine.entity, "contents") instanceof List<?> contents) || contents.isEmpty();
		}
		if (machine.handler == null)
			return true;
		for (int i = 0; i < machine.handler.getSlots(); i++) {
			if (isFurnace(machine.kind) && i == 1)
				continue;
			if (!machine.handler.getStackInSlot(i).m_41619_())
				return false;
		}
		return true;
	}

	/**
	 * Fixed counts for the known layouts. The fallback is all handler slots, or 0 with no handler,
	 * which makes any slot insertion fail as too many inputs.
	 */
	private static int inputSlots(Machine machine) {
		if (isFurnace(machine.kind))
			return 1;
		if (machine.kind == Kind.CAMPFIRE)
			return 4;
		if (machine.kind == Kind.FD_POT)
			return 6;
		if (machine.kind == Kind.YH_MOKA)
			return 4;
		return machine.handler == null ? 0 : machine.handler.getSlots();
	}

	/**
	 * Slot 7 for the FD_POT kind, 5 for the moka pot and 0 for every other kind.
	 */
	private static int containerSlot(Machine machine) {
		return machine.kind == Kind.FD_POT ? 7 : machine.kind == Kind.YH_MOKA ? 5 : 0;
	}

	/**
	 * Slots the tracker watches for results. An empty array makes trackOutputs fall back to
	 * tracking by position only.
	 */
	private static int[] outputSlots(Kind kind) {
		if (isFurnace(kind))
			return new int[] { 2 };
		if (kind == Kind.FD_POT)
			return new int[] { 6, 8 };
		if (kind == Kind.YH_MOKA)
			return new int[] { 6 };
		return new int[0];
	}

	private static boolean isFurnace(Kind kind) {
		return kind == Kind.FURNACE || kind == Kind.SMOKER || kind == Kind.BLAST;
	}

	/**
	 * Builds the translation key gui.craftflow.plan.executor.<key>; a SmokingRecipe gives
	 * gui.craftflow.plan.executor.smoker. A recipe with no Kind gets the generic cooking key.
	 */
	public static Component displayName(@Nullable Recipe<?> recipe) {
		Kind kind = kind(recipe);
		if (kind == null)
			return Component.m_237115_("gui.craftflow.plan.executor.cooking");
		String key = switch (kind) {
		case FURNACE -> "furnace";
		case SMOKER -> "smoker";
		case BLAST -> "blast_furnace";
		case CAMPFIRE -> "campfire";
		case FD_POT -> "farmers_pot";
		case YH_MOKA -> "moka_pot";
		case YH_COOKING -> "youkai_cooking";
		case YH_STEAM -> "steamer";
		case YH_DRYING -> "drying_rack";
		case YH_CUISINE -> "cuisine_board";
		};
		return Component.m_237115_("gui.craftflow.plan.executor." + key);
	}

	private static Component machineName(Machine machine) {
		return machine.entity.m_58900_().m_60734_().m_49954_();
	}

	private static boolean requiresHeat(Kind kind) {
		return kind == Kind.FD_POT || kind == Kind.YH_MOKA || kind == Kind.YH_COOKING || kind == Kind.YH_STEAM;
	}

	/**
	 * A missing isHeated method or a non-Boolean result counts as heated, so only an explicit
	 * false blocks the start.
	 */
	private static boolean isHeated(Object entity) {
		return !(invoke(entity, "isHeated") instanceof Boolean heated) || heated;
	}

	/**
	 * Requires the state to have the CampfireBlock.f_51227_ property and that property to be true.
	 */
	private static boolean isLit(ServerLevel level, BlockPos pos) {
		BlockState state = level.m_8055_(pos);
		return state.m_61138_(CampfireBlock.f_51227_) && state.m_61143_(CampfireBlock.f_51227_);
	}

	/**
	 * Decides the blocks searched, the insertion path, the slot layout, the checks and the display
	 * key for a recipe.
	 */
	private enum Kind {
		FURNACE, SMOKER, BLAST, CAMPFIRE, FD_POT, YH_MOKA, YH_COOKING, YH_STEAM, YH_DRYING, YH_CUISINE
	}

	/**
	 * handler is null when no item handler could be found. In that case slot-based steps fail and
	 * ready treats the machine as idle.
	 */
	private record Machine(Kind kind, ServerLevel level, BlockPos pos, BlockEntity entity,
			@Nullable IItemHandler handler) {
	}

	/**
	 * Each preferred block id is first looked up through the wireless binding, and the first
	 * lookup that yields a matching block entity wins. Otherwise the box is scanned with x
	 * outermost and z innermost, and the first match is returned even if another machine nearby is
	 * idle.
	 */
	@Nullable
	private static Machine findMachine(ServerPlayer player, Recipe<?> recipe) {
		Kind kind = kind(recipe);
		if (kind == null)
			return null;
		for (ResourceLocation blockId : preferredBlocks(kind)) {
			WirelessMachineBinding.BlockLookup lookup = WirelessMachineBinding.lookupBlockPosition(player, blockId);
			if (lookup.applicable() && lookup.level() != null && lookup.pos() != null) {
				BlockEntity entity = lookup.level().m_7702_(lookup.pos());
				Machine machine = makeMachine(kind, lookup.level(), lookup.pos(), entity);
				if (machine != null)
					return machine;
			}
		}
		ServerLevel level = player.m_284548_();
		BlockPos origin = player.m_20183_();
		for (int x = -SEARCH_XZ; x <= SEARCH_XZ; x++) {
			for (int y = -SEARCH_Y; y <= SEARCH_Y; y++) {
				for (int z = -SEARCH_XZ; z <= SEARCH_XZ; z++) {
					BlockPos pos = origin.m_7918_(x, y, z);
					Machine machine = makeMachine(kind, level, pos, level.m_7702_(pos));
					if (machine != null)
						return machine;
				}
			}
		}
		return null;
	}

	/**
	 * The handler is resolved once here and kept in the Machine for every later slot operation.
	 */
	@Nullable
	private static Machine makeMachine(Kind kind, ServerLevel level, BlockPos pos, @Nullable BlockEntity entity) {
		if (entity == null || !matches(kind, entity))
			return null;
		IItemHandler handler = handler(entity);
		return new Machine(kind, level, pos, entity, handler);
	}

	private static boolean matches(Kind kind, BlockEntity entity) {
		String name = entity.getClass().getName();
		return switch (kind) {
		// Names are matched by suffix, so any entity class ending in these names counts, including
		// third-party ones; a blast furnace only blasts, so it is no furnace for smelting.
		case FURNACE -> name.endsWith("FurnaceBlockEntity") && !name.endsWith("BlastFurnaceBlockEntity");
		case SMOKER -> name.endsWith("SmokerBlockEntity");
		case BLAST -> name.endsWith("BlastFurnaceBlockEntity");
		case CAMPFIRE -> name.endsWith("CampfireBlockEntity");
		// Compared by exact name, unlike the suffix tests of the other kinds.
		case FD_POT -> name.equals("vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity");
		case YH_MOKA -> name.endsWith("MokaMakerBlockEntity");
		// The whole superclass chain is checked, so subclasses of this block entity also count.
		case YH_COOKING -> hasSuperclass(entity,
				"dev.xkmc.youkaishomecoming.content.pot.cooking.core.CookingBlockEntity");
		case YH_STEAM -> name.endsWith("SteamerBlockEntity");
		case YH_DRYING -> name.endsWith("DryingRackBlockEntity");
		case YH_CUISINE -> name.endsWith("CuisineBoardBlockEntity");
		};
	}

	/**
	 * The object's own class is checked first, then each superclass up to the top.
	 */
	private static boolean hasSuperclass(Object value, String className) {
		for (Class<?> current = value.getClass(); current != null; current = current.getSuperclass()) {
			if (current.getName().equals(className))
				return true;
		}
		return false;
	}

	/**
	 * The ids are tried in list order, so a bound campfire is tried before a bound soul campfire.
	 */
	private static List<ResourceLocation> preferredBlocks(Kind kind) {
		return switch (kind) {
		case FURNACE -> List.of(FURNACE);
		case SMOKER -> List.of(SMOKER);
		case BLAST -> List.of(BLAST);
		case CAMPFIRE -> List.of(CAMPFIRE, SOUL_CAMPFIRE);
		case FD_POT -> List.of(FD_POT);
		case YH_MOKA -> List.of(id("moka_pot"));
		case YH_COOKING -> List.of(id("cooking_small_iron_pot"), id("cooking_short_iron_pot"), id("cooking_stockpot"));
		case YH_STEAM -> List.of(id("steamer_pot"));
		case YH_DRYING -> List.of(id("drying_rack"));
		case YH_CUISINE -> List.of(id("cuisine_board"));
		};
	}

	/**
	 * The order of the tests decides the Kind. Class-name tests come before the vanilla type
	 * tests, so a class ending in SteamingRecipe gets YH_STEAM even if it extends
	 * AbstractCookingRecipe. Smoking, blasting and campfire recipes are tested before the
	 * AbstractCookingRecipe fallback, which gives FURNACE.
	 */
	@Nullable
	private static Kind kind(@Nullable Recipe<?> recipe) {
		if (recipe == null)
			return null;
		String c = recipe.getClass().getName();
		if (c.endsWith("SteamingRecipe"))
			return Kind.YH_STEAM;
		if (c.endsWith("DryingRackRecipe"))
			return Kind.YH_DRYING;
		if (c.endsWith("KettleRecipe") || c.endsWith("BasinRecipe"))
			return null;
		if (c.contains("table.recipe."))
			return Kind.YH_CUISINE;
		if (c.endsWith("MokaRecipe"))
			return Kind.YH_MOKA;
		if (c.startsWith("dev.xkmc.youkaishomecoming.content.pot.cooking."))
			return Kind.YH_COOKING;
		if (FD_RECIPE.equals(c))
			return Kind.FD_POT;
		if (recipe instanceof SmokingRecipe)
			return Kind.SMOKER;
		if (recipe instanceof BlastingRecipe)
			return Kind.BLAST;
		if (recipe instanceof CampfireCookingRecipe)
			return Kind.CAMPFIRE;
		if (recipe instanceof AbstractCookingRecipe)
			return Kind.FURNACE;
		return null;
	}

	/**
	 * Tries the sources in order and takes the first ItemStack: a result field, the vanilla result
	 * (only when a level is given), then the result methods and fields looked up by name, then the
	 * first stack in a results iterable. A null level is passed on as a null argument, which
	 * invoke accepts for reference parameters. Any Throwable gives ItemStack.f_41583_.
	 */
	public static ItemStack output(@Nullable Recipe<?> recipe, @Nullable Level level) {
		if (recipe == null)
			return ItemStack.f_41583_;
		try {
			if (field(recipe, "result") instanceof ItemStack stack)
				return stack.m_41777_();
			if (recipe instanceof AbstractCookingRecipe abstractCookingRecipe && level != null)
				return abstractCookingRecipe.m_8043_(level.m_9598_()).m_41777_();
			Object result = invoke(recipe, "getResultItem", level == null ? null : level.m_9598_());
			if (!(result instanceof ItemStack))
				result = invoke(recipe, "m_8043_", level == null ? null : level.m_9598_());
			if (!(result instanceof ItemStack))
				result = invoke(recipe, "getResult");
			if (!(result instanceof ItemStack))
				result = field(recipe, "result");
			if (!(result instanceof ItemStack))
				result = field(recipe, "output");
			if (!(result instanceof ItemStack) && field(recipe, "results") instanceof Iterable<?> results) {
				for (Object value : results) {
					if (value instanceof ItemStack stack)
						return stack.m_41777_();
				}
			}
			return result instanceof ItemStack stack ? stack.m_41777_() : ItemStack.f_41583_;
		} catch (Throwable ignored) {
			return ItemStack.f_41583_;
		}
	}

	/**
	 * Collects the result field, then the output field unless it matches an output already
	 * collected, then every stack in results without checking for duplicates. Stacks failing
	 * m_41619_ are skipped. When nothing is found, it falls back to output with no level.
	 */
	private static List<ItemStack> allOutputs(@Nullable Recipe<?> recipe) {
		if (recipe == null)
			return List.of();
		List<ItemStack> outputs = new ArrayList<>();
		if (field(recipe, "result") instanceof ItemStack result && !result.m_41619_())
			outputs.add(result.m_41777_());
		if (field(recipe, "output") instanceof ItemStack output && !output.m_41619_()
				&& outputs.stream().noneMatch(stack -> ItemStack.m_41728_(stack, output)))
			outputs.add(output.m_41777_());
		if (field(recipe, "results") instanceof Iterable<?> results) {
			for (Object value : results) {
				if (value instanceof ItemStack stack && !stack.m_41619_())
					outputs.add(stack.m_41777_());
			}
		}
		if (outputs.isEmpty()) {
			ItemStack output = output(recipe, null);
			if (!output.m_41619_())
				outputs.add(output);
		}
		return outputs;
	}

	/**
	 * Cuisine-board recipes are read by addCuisineIngredients. Other recipes try each ingredient
	 * source in order until hasIngredients accepts one. Every ingredient becomes a count-1
	 * requirement. For the FD_POT, moka and YH cooking families a non-empty container is appended
	 * as a final requirement, which executionRequirements later removes again.
	 */
	private static List<IngredientRequirement> requirements(@Nullable Recipe<?> recipe) {
		if (recipe == null)
			return List.of();
		List<IngredientRequirement> result = new ArrayList<>();
		String c = recipe.getClass().getName();
		if (c.contains("table.recipe."))
			addCuisineIngredients(result, recipe);
		else {
			Object ingredients = invoke(recipe, "getIngredients");
			if (!hasIngredients(ingredients))
				ingredients = invoke(recipe, "m_7527_");
			if (!hasIngredients(ingredients))
				ingredients = invoke(recipe, "getInput");
			if (!hasIngredients(ingredients))
				ingredients = field(recipe, "ingredients");
			if (!hasIngredients(ingredients))
				ingredients = field(recipe, "input");
			addIngredients(result, ingredients);
		}
		ItemStack container = container(recipe);
		if (!container.m_41619_() && (FD_RECIPE.equals(c) || c.startsWith(YH_PREFIX + "moka.")
				|| c.startsWith(YH_PREFIX + "cooking."))) {
			/* The container of these machines is required as one extra item. */
			result.add(IngredientRequirement.of(Ingredient.m_43927_(container), 1));
		}
		return result;
	}

	/**
	 * Finds the base id through a base() method or a base field. It is resolved first in the
	 * static MAP, which fills both main and custom, then in the FIXED map, which fills only main,
	 * and finally as a single registry item. Main ingredients come before custom ones in the
	 * result.
	 */
	private static void addCuisineIngredients(List<IngredientRequirement> result, Recipe<?> recipe) {
		List<Ingredient> custom = ingredientList(invoke(recipe, "getCustomIngredients"));
		List<Ingredient> main = new ArrayList<>();
		Object base = invoke(recipe, "base");
		if (!(base instanceof ResourceLocation))
			base = field(recipe, "base");
		if (base instanceof ResourceLocation baseId) {
			Object fixed = staticField("dev.xkmc.youkaishomecoming.content.pot.table.item.VariantTableItemBase", "MAP");
			Object item = fixed instanceof Map<?, ?> map ? map.get(baseId) : null;
			if (item != null)
				invoke(item, "collectIngredients", main, custom);
			else {
				Object ingredientItems = staticField(
						"dev.xkmc.youkaishomecoming.content.pot.table.item.IngredientTableItem", "FIXED");
				Object ingredientItem = ingredientItems instanceof Map<?, ?> map ? map.get(baseId) : null;
				if (ingredientItem != null)
					invoke(ingredientItem, "collectIngredients", main);
				else {
					Item resolved = ForgeRegistries.ITEMS.getValue(baseId);
					if (resolved != null)
						main.add(Ingredient.m_43929_(resolved));
				}
			}
		}
		for (Ingredient ingredient : main)
			addIngredient(result, ingredient);
		for (Ingredient ingredient : custom)
			addIngredient(result, ingredient);
	}

	/**
	 * Accepts either a single Ingredient or an iterable and keeps only its Ingredient elements.
	 */
	private static List<Ingredient> ingredientList(@Nullable Object value) {
		List<Ingredient> result = new ArrayList<>();
		if (value instanceof Ingredient ingredient)
			result.add(ingredient);
		else if (value instanceof Iterable<?> iterable) {
			for (Object item : iterable) {
				if (item instanceof Ingredient ingredient)
					result.add(ingredient);
			}
		}
		return result;
	}

	/**
	 * Scans backwards and removes only the last count-1 requirement that accepts the container.
	 * This takes out the container entry appended by requirements rather than an earlier
	 * ingredient that also matches it.
	 */
	private static List<IngredientRequirement> executionRequirements(@Nullable Recipe<?> recipe) {
		List<IngredientRequirement> result = new ArrayList<>(requirements(recipe));
		ItemStack container = container(recipe);
		if (container.m_41619_())
			return result;
		for (int i = result.size() - 1; i >= 0; i--) {
			IngredientRequirement requirement = result.get(i);
			if (requirement.count() == 1 && requirement.ingredient().test(container)) {
				result.remove(i);
				break;
			}
		}
		return result;
	}

	private static void addIngredients(List<IngredientRequirement> result, @Nullable Object value) {
		if (value instanceof Ingredient ingredient)
			addIngredient(result, ingredient);
		else if (value instanceof Iterable<?> iterable) {
			for (Object item : iterable) {
				if (item instanceof Ingredient ingredient)
					addIngredient(result, ingredient);
			}
		}
	}

	/**
	 * Any non-empty iterable counts, even one with no Ingredient elements, which ends the source
	 * search in requirements with nothing added.
	 */
	private static boolean hasIngredients(@Nullable Object value) {
		if (value instanceof Ingredient ingredient)
			return !ingredient.m_43947_();
		if (value instanceof Iterable<?> iterable)
			return iterable.iterator().hasNext();
		return false;
	}

	/**
	 * Ingredients failing the m_43947_ check are skipped, so they never become requirements.
	 */
	private static void addIngredient(List<IngredientRequirement> result, Ingredient ingredient) {
		if (ingredient.m_43947_())
			return;
		result.add(IngredientRequirement.of(ingredient, 1));
	}

	/**
	 * Tries getOutputContainer, then getContainer, then the defaultContainer field, and returns a
	 * copy or ItemStack.f_41583_.
	 */
	private static ItemStack container(@Nullable Recipe<?> recipe) {
		Object container = invoke(recipe, "getOutputContainer");
		if (!(container instanceof ItemStack))
			container = invoke(recipe, "getContainer");
		if (!(container instanceof ItemStack))
			container = field(recipe, "defaultContainer");
		return container instanceof ItemStack stack ? stack.m_41777_() : ItemStack.f_41583_;
	}

	/**
	 * The first Number found is used, raised to at least 1, so a time of 0 gives 1. When no source
	 * yields a Number the result is 200.
	 */
	private static int processTime(@Nullable Recipe<?> recipe) {
		Object time = invoke(recipe, "getProcessTime");
		if (!(time instanceof Number))
			time = invoke(recipe, "getCookTime");
		if (!(time instanceof Number))
			time = field(recipe, "time");
		if (!(time instanceof Number))
			time = field(recipe, "cookTime");
		if (!(time instanceof Number) && recipe instanceof AbstractCookingRecipe cooking)
			time = cooking.m_43753_();
		return time instanceof Number n ? Math.max(1, n.intValue()) : 200;
	}

	/**
	 * Tries getInventory and getItemHandler. A Container result, or the entity itself when it is a
	 * Container, is wrapped in InvWrapper. The last resort is the block entity's item-handler
	 * capability.
	 */
	@Nullable
	private static IItemHandler handler(@Nullable Object value) {
		Object handler = invoke(value, "getInventory");
		if (!(handler instanceof IItemHandler))
			handler = invoke(value, "getItemHandler");
		if (handler instanceof IItemHandler itemHandler)
			return itemHandler;
		if (handler instanceof Container container)
			return new InvWrapper(container);
		if (value instanceof Container container)
			return new InvWrapper(container);
		if (value instanceof BlockEntity blockEntity)
			return blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve().orElse(null);
		return null;
	}

	/**
	 * Walks from the runtime class up through its superclasses and reads the first declared field
	 * with this name. Lookup or access errors move on to the next class, and a null field value
	 * also gives null.
	 */
	@Nullable
	private static Object field(@Nullable Object target, String name) {
		if (target == null)
			return null;
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	/**
	 * Loads the class through this class's loader without initializing it. Any failure, including
	 * a missing class or field, gives null.
	 */
	@Nullable
	private static Object staticField(String className, String name) {
		try {
			Class<?> type = Class.forName(className, false, CookingIntegration.class.getClassLoader());
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Only public methods, inherited ones included, are considered. The first whose name,
	 * parameter count and argument types fit is called. A null argument fits any reference
	 * parameter. A primitive parameter accepts only an int given a Number or a boolean given a
	 * Boolean. Any exception, including one thrown by the called method, gives null, so a failing
	 * call looks the same as a missing one.
	 */
	@Nullable
	private static Object invoke(@Nullable Object target, String name, Object... args) {
		if (target == null)
			return null;
		try {
			for (Method method : target.getClass().getMethods()) {
				if (!method.getName().equals(name) || method.getParameterCount() != args.length)
					continue;
				Class<?>[] types = method.getParameterTypes();
				boolean compatible = true;
				for (int i = 0; i < types.length; i++) {
					if (args[i] == null) {
						if (types[i].isPrimitive())
							compatible = false;
					} else if (types[i].isPrimitive()) {
						if (!(types[i] == int.class && args[i] instanceof Number
								|| types[i] == boolean.class && args[i] instanceof Boolean))
							compatible = false;
					} else if (!types[i].isAssignableFrom(args[i].getClass()))
						compatible = false;
				}
				if (compatible)
					return method.invoke(target, args);
			}
		} catch (Throwable ignored) {
		}
		return null;
	}
}
