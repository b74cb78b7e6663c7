/*
 * Lets a planner list and run one special recipe type. The recipe is recognised by its runtime
 * class name, and its input and output fields are read by reflection. createEntry turns the recipe
 * into a plan entry that needs a single input item. execute looks up the recipe and finds a
 * conduit block entity. It checks that the conduit's item buffer is readable and empty, pulls one
 * matching item from the player's storages and appends it to that buffer. It then marks the block
 * for saving and client sync and registers a tracker that waits for the output to appear near the
 * conduit.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Adapter for Malum's Favor of the Void recipe, run through a nearby Void Conduit. */
public final class MalumWeepingWellIntegration {
    /**
     * Both the recipe and the block entity are matched by exact class name, so subclasses do not
     * match, and this code needs no compile-time link to those classes.
     */
    private static final String RECIPE = "com.sammy.malum.common.recipe.FavorOfTheVoidRecipe";
    private static final String CONDUIT_ENTITY = "com.sammy.malum.common.block.curiosities.weeping_well.VoidConduitBlockEntity";
    /**
     * These two block ids go to the wireless binding lookup. A bound conduit is used directly,
     * while a bound soup block only marks the centre of a smaller search.
     */
    private static final ResourceLocation CONDUIT = ResourceLocation.fromNamespaceAndPath("malum", "void_conduit");
    private static final ResourceLocation SOUP = ResourceLocation.fromNamespaceAndPath("malum", "primordial_soup");
    /**
     * These are half-extents, so the fallback search around the player covers 25 x 17 x 25 = 10625
     * positions.
     */
    private static final int SEARCH_XZ = 12, SEARCH_Y = 8;

    private MalumWeepingWellIntegration() { }

    public static boolean isWeepingWellRecipe(@Nullable Recipe<?> recipe) {
        return recipe != null && RECIPE.equals(recipe.getClass().getName());
    }

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!isWeepingWellRecipe(recipe)) return null;
        Ingredient input = input(recipe); ItemStack output = output(recipe);
        // A recipe whose fields could not be read falls back to the defaults from input() and
        // output(). Such a recipe, like any rejected one, yields no entry.
        if (input.m_43947_() || output.m_41619_()) return null;
        // Each craft needs exactly one item. The requirement supplies both the displayed
        // ingredient and the plan requirement.
        IngredientRequirement req = IngredientRequirement.of(input, 1);
        return new CraftingPlanManager.SpecialRecipeEntry(recipe.m_6423_(), output, List.of(req.displayStack()), List.of(req));
    }

    @SuppressWarnings("unchecked")
    public static boolean execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object rs,
            boolean includeOptionalStorages, boolean outputRemote) {
        // The id is resolved through the recipe manager of the player's level. An unknown id gives
        // null, and the next check turns that into false.
        Recipe<?> recipe = player.m_284548_().m_7465_().m_44043_(recipeId).orElse(null);
        if (!isWeepingWellRecipe(recipe)) return false;
        Ingredient input = input(recipe); ItemStack output = output(recipe);
        if (input.m_43947_() || output.m_41619_()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.weeping_well.recipe_invalid"); return false;
        }
        Machine machine = findMachine(player);
        if (machine == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.weeping_well.machine_missing"); return false;
        }
        List<ItemStack> buffer = buffer(machine.entity());
        // A null buffer means the field was not found. A non-empty buffer means the conduit still
        // holds items, so a new item is only queued into an empty buffer.
        if (buffer == null || !buffer.isEmpty()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.weeping_well.machine_busy"); return false;
        }

        // Draws one matching item from the player inventory, the backpack handlers and the RS
        // network if one is given. Whether NBT must match exactly follows the plan manager's rule
        // for this ingredient.
        ItemStack extracted = SpecialRecipeHelper.extractIngredient(input, player.m_150109_(), new HashMap<>(),
                MaterialSources.getBackpackHandlers(player), rs, CraftingPlanManager.isIngredientNbtExact(input), includeOptionalStorages);
        if (extracted.m_41619_()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.material.extract_failed"); return false;
        }
        try {
            // The list is the block entity's own field, so adding to it queues the item inside the
            // machine. Only one item is added even if the extracted stack held more.
            buffer.add(extracted.m_255036_(1));
            machine.entity().m_6596_();
            // A block update with flag 3 notifies neighbours and sends the change to clients, so
            // both saving and client state see the new buffer.
            machine.level().m_7260_(machine.pos(), machine.entity().m_58900_(), machine.entity().m_58900_(), 3);
            // The tracker waits up to 1200 ticks, which is 60 seconds at 20 ticks per second, for
            // the output within 2.0 blocks of the conduit position.
            AsyncSpecialOutputTracker.expectNearby(player, machine.pos(), output, rs, outputRemote, 1200, 2.0);
            SpecialRecipeHelper.sendSuccess(player, "message.craftflow.weeping_well.started", output.m_41786_()); return true;
        } catch (Throwable throwable) {
            // The rollback assumes the last entry is the one just added. The extracted item then
            // goes back to storage, so a failed start loses nothing.
            if (!buffer.isEmpty()) buffer.remove(buffer.size() - 1);
            SpecialRecipeHelper.returnToBestStorage(player, rs, extracted);
            CraftFlow.LOGGER.error("[MalumWeepingWell] failed to start {}", recipeId, throwable);
            SpecialRecipeHelper.sendError(player, "message.craftflow.weeping_well.start_failed"); return false;
        }
    }

    @Nullable
    private static Machine findMachine(ServerPlayer player) {
        // Lookup order: a bound conduit first, then a search around a bound soup block, then a
        // search around the player. A bound conduit position that holds no conduit entity ends the
        // lookup with null, and the searches are not tried.
        WirelessMachineBinding.BlockLookup conduit = WirelessMachineBinding.lookupBlockPosition(player, CONDUIT);
        if (conduit.applicable()) return machine(conduit.level(), conduit.pos());
        WirelessMachineBinding.BlockLookup soup = WirelessMachineBinding.lookupBlockPosition(player, SOUP);
        if (soup.applicable()) return findNear(soup.level(), soup.pos(), 4, 6);
        return findNear(player.m_284548_(), player.m_20183_(), SEARCH_XZ, SEARCH_Y);
    }

    @Nullable
    private static Machine findNear(@Nullable ServerLevel level, @Nullable BlockPos origin, int xz, int y) {
        if (level == null || origin == null) return null;
        Machine best = null; double bestDistance = Double.MAX_VALUE;
        // The scan order is x, then dy, then z, each from negative to positive. Because the
        // comparison below is strict, the first-scanned of several equally close conduits wins.
        for (int x = -xz; x <= xz; x++) for (int dy = -y; dy <= y; dy++) for (int z = -xz; z <= xz; z++) {
            Machine machine = machine(level, origin.m_7918_(x, dy, z));
            if (machine == null) continue;
            double distance = machine.pos().m_123331_(origin);
            if (distance < bestDistance) { best = machine; bestDistance = distance; }
        }
        return best;
    }

    @Nullable
    private static Machine machine(@Nullable ServerLevel level, @Nullable BlockPos pos) {
        if (level == null || pos == null) return null;
        BlockEntity entity = level.m_7702_(pos);
        return entity != null && CONDUIT_ENTITY.equals(entity.getClass().getName())
                ? new Machine(level, pos.m_7949_(), entity) : null;
    }

    private static Ingredient input(Recipe<?> recipe) {
        // A missing field or a value of the wrong type gives the default ingredient instead of
        // throwing.
        return field(recipe, "input") instanceof Ingredient ingredient ? ingredient : Ingredient.f_43901_;
    }

    private static ItemStack output(Recipe<?> recipe) {
        // The stored output is copied, so callers can change the returned stack without touching
        // the recipe's own field.
        return field(recipe, "output") instanceof ItemStack stack ? stack.m_41777_() : ItemStack.f_41583_;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private static List<ItemStack> buffer(BlockEntity entity) {
        // Only the list itself is checked. Its elements are assumed to be item stacks and are not
        // inspected.
        return field(entity, "eatenItems") instanceof List<?> list ? (List<ItemStack>) list : null;
    }

    @Nullable
    private static Object field(Object target, String name) {
        // Walks up the superclass chain, so a field declared in a parent class is still found. The
        // first class that declares the name wins, and null comes back if none does or if reading
        // fails.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try { Field field = type.getDeclaredField(name); field.setAccessible(true); return field.get(target); }
            catch (ReflectiveOperationException ignored) { }
        }
        return null;
    }

    /**
     * Keeps the level, position and entity together, so execute updates and tracks the same
     * conduit it found.
     */
    private record Machine(ServerLevel level, BlockPos pos, BlockEntity entity) { }
}
