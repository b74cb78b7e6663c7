/*
 * Starts a spirit focusing recipe in a spirit crucible for a player and later hands the tool back.
 * execute resolves the recipe and finds an idle crucible through a wireless binding or a nearby
 * search. It then extracts the tool and each spirit, places them, calls init, and checks that the
 * crucible chose the same recipe, undoing everything if it did not. On success it registers the
 * expected output with AsyncSpecialOutputTracker and adds a PendingTool to PENDING. At the end of
 * each server tick, onServerTick returns the tool once the crucible has no recipe and the owner is
 * online.
 */
package com.calvaria.craftflow.server;

import com.sammy.malum.common.block.curiosities.spirit_crucible.SpiritCrucibleCoreBlockEntity;
import com.sammy.malum.common.recipe.SpiritFocusingRecipe;
import com.sammy.malum.core.systems.recipe.SpiritWithCount;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.items.IItemHandler;

public final class MalumSpiritCrucibleIntegration {
    // A tool left in a crucible, handed back once the crucible has no recipe running
    private record PendingTool(
        UUID playerId,
        ResourceKey<Level> dimension,
        BlockPos pos,
        @Nullable Object network,
        boolean remote,
        int expiresAt
    ) {
    }

    /**
     * Shared between execute and onServerTick, and every access is synchronized on the list
     * itself. An entry stays until its tool is returned, its crucible is gone, or an offline
     * owner's expiry tick has passed.
     */
    private static final List<PendingTool> PENDING = new ArrayList<>();

    private MalumSpiritCrucibleIntegration() {
    }

    public static boolean isSpiritFocusingRecipe(@Nullable Recipe<?> recipe) {
        return recipe instanceof SpiritFocusingRecipe;
    }

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!(recipe instanceof SpiritFocusingRecipe spiritRecipe) || spiritRecipe.output.m_41619_()) {
            return null;
        }

        // The tool is listed as reusable with the recipe's durability cost, not consumed; then
        // there is one requirement per spirit with its count.
        List<IngredientRequirement> requirements = new ArrayList<>();
        requirements.add(IngredientRequirement.reusable(spiritRecipe.input, spiritRecipe.durabilityCost));
        for (SpiritWithCount spirit : spiritRecipe.spirits) {
            requirements.add(IngredientRequirement.of(Ingredient.m_43927_(spirit.getStack()), spirit.count));
        }

        List<ItemStack> displayStacks = new ArrayList<>();
        // Only the first matching item of the tool ingredient is shown, as a single item. An
        // ingredient with no items, or an empty first item, adds no tool stack, so displayStacks
        // can be one shorter than requirements.
        ItemStack[] inputStacks = spiritRecipe.input.m_43908_();
        if (inputStacks.length > 0 && !inputStacks[0].m_41619_()) {
            displayStacks.add(inputStacks[0].m_255036_(1));
        }
        for (SpiritWithCount spirit : spiritRecipe.spirits) {
            displayStacks.add(spirit.getStack().m_255036_(spirit.count));
        }

        return new CraftingPlanManager.SpecialRecipeEntry(
            spiritRecipe.m_6423_(),
            spiritRecipe.output.m_41777_(),
            displayStacks,
            requirements
        );
    }

    @Nullable
    public static Recipe<?> findRecipe(ResourceLocation recipeId, Level level) {
        // A direct lookup by id comes first. If it gives no spirit focusing recipe, the list from
        // SpiritFocusingRecipe.getRecipes is searched for the same id, and null means neither had
        // it.
        Recipe<?> recipe = level.m_7465_().m_44043_(recipeId).orElse(null);
        if (isSpiritFocusingRecipe(recipe)) {
            return recipe;
        }
        for (SpiritFocusingRecipe pooledRecipe : SpiritFocusingRecipe.getRecipes(level)) {
            if (pooledRecipe.m_6423_().equals(recipeId)) {
                return pooledRecipe;
            }
        }
        return null;
    }

    public static boolean execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network, boolean remote,
        boolean outputRemote) {
        Recipe<?> rawRecipe = findRecipe(recipeId, player.m_284548_());
        if (!(rawRecipe instanceof SpiritFocusingRecipe recipe)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.malum_crucible.not_recipe");
            return false;
        }
        SpiritCrucibleCoreBlockEntity crucible = findCrucible(player);
        if (crucible == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.malum_crucible.machine_missing");
            return false;
        }
        // Each spirit goes into its own spirit slot below, so a recipe with more spirit types than
        // the crucible has slots cannot be loaded.
        if (recipe.spirits.size() > crucible.spiritInventory.getSlots()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.malum_crucible.capacity");
            return false;
        }

        Inventory inventory = player.m_150109_();
        List<IItemHandler> handlers = MaterialSources.getBackpackHandlers(player);
        // One taken map is shared by the tool and every spirit extraction of this craft.
        Map<Item, Integer> taken = new HashMap<>();
        // The tool is pulled once, with NBT-exact matching if the plan manager reports it for this
        // ingredient; the spirits below are always pulled with that flag false.
        ItemStack tool = SpecialRecipeHelper.extractIngredient(
            recipe.input,
            inventory,
            taken,
            handlers,
            network,
            CraftingPlanManager.isIngredientNbtExact(recipe.input),
            remote
        );
        if (tool.m_41619_()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.malum_crucible.tool_missing");
            return false;
        }

        List<ItemStack> spirits = new ArrayList<>();
        for (SpiritWithCount spirit : recipe.spirits) {
            // When a spirit falls short, extract has already returned its own partial pulls, so
            // only the tool and the earlier spirit groups are returned here.
            ItemStack extracted = extract(player, Ingredient.m_43927_(spirit.getStack()), spirit.count, taken, handlers, network, remote);
            if (extracted.m_41619_()) {
                returnStacks(player, network, remote, tool, spirits);
                SpecialRecipeHelper.sendError(
                    player,
                    "message.craftflow.malum_crucible.spirit_missing",
                    spirit.getStack().m_41786_()
                );
                return false;
            }
            spirits.add(extracted);
        }

        // The tool goes into slot 0 and the spirits fill the spirit slots in recipe order from 0.
        // Both inventories are updated before init, so that init sees the new contents.
        crucible.inventory.setStackInSlot(0, tool);
        for (int i = 0; i < spirits.size(); i++) {
            crucible.spiritInventory.setStackInSlot(i, spirits.get(i));
        }
        crucible.inventory.updateData();
        crucible.spiritInventory.updateData();
        crucible.init();
        // If init chose no recipe or a different one, the tool slot and every spirit slot are
        // emptied and their contents returned, leaving the crucible idle.
        if (crucible.recipe == null || !crucible.recipe.m_6423_().equals(recipe.m_6423_())) {
            ItemStack rejectedTool = crucible.inventory.getStackInSlot(0).m_41777_();
            crucible.inventory.setStackInSlot(0, ItemStack.f_41583_);
            returnStacks(player, network, remote, rejectedTool, drainSpirits(crucible));
            SpecialRecipeHelper.sendError(player, "message.craftflow.malum_crucible.native_rejected");
            return false;
        }

        // For a non-negative recipe time the wait is time plus 1200; for a time of 400 that gives
        // 1600.
        AsyncSpecialOutputTracker.expectBuffered(
            player,
            crucible.m_58899_(),
            recipe.output,
            network,
            outputRemote,
            Math.max(1200, recipe.time + 1200)
        );
        // expiresAt is the server's current tick count plus the larger of 2400 and the recipe time
        // plus 2400. At tick 10000 with a time of 400, that gives 12800.
        synchronized (PENDING) {
            PENDING.add(new PendingTool(
                player.m_20148_(),
                player.m_284548_().m_46472_(),
                crucible.m_58899_().m_7949_(),
                network,
                remote,
                player.f_8924_.m_129921_() + Math.max(2400, recipe.time + 2400)
            ));
        }
        SpecialRecipeHelper.sendSuccess(player, "message.craftflow.malum_crucible.started", recipe.output.m_41786_());
        return true;
    }

    @Nullable
    private static SpiritCrucibleCoreBlockEntity findCrucible(ServerPlayer player) {
        WirelessMachineBinding.Lookup<SpiritCrucibleCoreBlockEntity> lookup = WirelessMachineBinding.lookup(
            player,
            SpiritCrucibleCoreBlockEntity.class,
            MalumSpiritCrucibleIntegration::available
        );
        if (lookup.applicable()) {
            return lookup.value();
        }
        // Falls back to SpecialRecipeHelper.findClosestNearby with the arguments 8 and 4 and the
        // same availability test.
        return SpecialRecipeHelper.findClosestNearby(
            player,
            SpiritCrucibleCoreBlockEntity.class,
            8,
            4,
            MalumSpiritCrucibleIntegration::available
        );
    }

    /**
     * Both inventories are updated before the checks. A crucible counts as available only with no
     * recipe, an empty main inventory and empty spirit slots.
     */
    private static boolean available(SpiritCrucibleCoreBlockEntity crucible) {
        crucible.inventory.updateData();
        crucible.spiritInventory.updateData();
        return crucible.recipe == null && crucible.inventory.isEmpty() && crucible.spiritInventory.isEmpty();
    }

    /**
     * Unlike the workbench version, pulled stacks are never compared: each one only adds its count
     * to the first. For count 3, the result is the first stack grown by the counts of the next
     * two.
     */
    private static ItemStack extract(ServerPlayer player, Ingredient ingredient, int count,
        Map<Item, Integer> taken, List<IItemHandler> handlers, @Nullable Object network, boolean remote) {
        ItemStack group = ItemStack.f_41583_;
        List<ItemStack> extracted = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ItemStack stack = SpecialRecipeHelper.extractIngredient(
                ingredient,
                player.m_150109_(),
                taken,
                handlers,
                network,
                false,
                remote
            );
            // A short pull returns every stack taken in this call before giving an empty result,
            // so the caller only needs to undo groups that were fully extracted earlier.
            if (stack.m_41619_()) {
                for (ItemStack rollback : extracted) {
                    returnStack(player, network, remote, rollback);
                }
                return ItemStack.f_41583_;
            }
            extracted.add(stack);
            if (group.m_41619_()) {
                group = stack.m_41777_();
            } else {
                group.m_41769_(stack.m_41613_());
            }
        }
        return group;
    }

    /**
     * Copies every non-empty spirit slot, then empties every slot, and updates both inventories so
     * the crucible sees the change.
     */
    private static List<ItemStack> drainSpirits(SpiritCrucibleCoreBlockEntity crucible) {
        List<ItemStack> drained = new ArrayList<>();
        for (int i = 0; i < crucible.spiritInventory.getSlots(); i++) {
            ItemStack stack = crucible.spiritInventory.getStackInSlot(i);
            if (!stack.m_41619_()) {
                drained.add(stack.m_41777_());
            }
            crucible.spiritInventory.setStackInSlot(i, ItemStack.f_41583_);
        }
        crucible.inventory.updateData();
        crucible.spiritInventory.updateData();
        return drained;
    }

    private static void returnStacks(ServerPlayer player, @Nullable Object network, boolean remote, ItemStack tool,
        List<ItemStack> spirits) {
        returnStack(player, network, remote, tool);
        for (ItemStack spirit : spirits) {
            returnStack(player, network, remote, spirit);
        }
    }

    /**
     * Empty stacks are skipped. With remote set, a stack goes to the best storage for the given
     * network; otherwise it goes straight to the player.
     */
    private static void returnStack(ServerPlayer player, @Nullable Object network, boolean remote, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        if (remote) {
            SpecialRecipeHelper.returnToBestStorage(player, network, stack);
        } else {
            SpecialRecipeHelper.returnToPlayer(player, stack);
        }
    }

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each entry is checked once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        int now = event.getServer().m_129921_();
        synchronized (PENDING) {
            Iterator<PendingTool> iterator = PENDING.iterator();
            while (iterator.hasNext()) {
                PendingTool pending = iterator.next();
                ServerLevel level = event.getServer().m_129880_(pending.dimension());
                // Keep waiting while the crucible's chunk is not loaded
                if (level == null || !level.m_46805_(pending.pos())) {
                    continue;
                }
                // If the block entity at the position is no longer a crucible core, the entry is
                // dropped and no tool is returned.
                if (!(level.m_7702_(pending.pos()) instanceof SpiritCrucibleCoreBlockEntity crucible)) {
                    iterator.remove();
                    continue;
                }
                // A recipe still set on the crucible means it is working, so the tool stays in
                // place.
                if (crucible.recipe != null) {
                    continue;
                }
                ServerPlayer player = event.getServer().m_6846_().m_11259_(pending.playerId());
                // For an offline owner, the entry is kept until the tick count passes expiresAt;
                // after that it is dropped and the tool stays in the crucible.
                if (player == null) {
                    if (now > pending.expiresAt()) {
                        iterator.remove();
                    }
                    continue;
                }
                // The tool is copied out, and slot 0 is emptied and updated before the copy is
                // returned, so later ticks cannot hand it back twice.
                ItemStack tool = crucible.inventory.getStackInSlot(0).m_41777_();
                crucible.inventory.setStackInSlot(0, ItemStack.f_41583_);
                crucible.inventory.updateData();
                returnStack(player, pending.network(), pending.remote(), tool);
                iterator.remove();
            }
        }
    }
}
