/*
 * Exposes Farming for Blockheads market entries as recipes under ids in the "craftflow" namespace
 * with a "market/" path prefix and the entry UUID. findEntry reverses that id to fetch the entry
 * again. An entry costs one item type at its stack count and yields the entry's output. An
 * execution extracts the cost one unit per loop pass, then drives a temporary MarketMenu tied to a
 * bound or nearby market. It places a payment in slot 0 and takes the purchase from slot 1. When
 * the menu rejects the trade or gives no output, the payment is returned to storage.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.blay09.mods.farmingforblockheads.api.IMarketEntry;
import net.blay09.mods.farmingforblockheads.block.entity.MarketBlockEntity;
import net.blay09.mods.farmingforblockheads.menu.MarketMenu;
import net.blay09.mods.farmingforblockheads.registry.MarketRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.items.IItemHandler;

public final class FarmingForBlockheadsIntegration {
    private static final String PREFIX = "craftflow:market/";

    private FarmingForBlockheadsIntegration() {
    }

    public static boolean isMarketEntry(Object entry) {
        return entry instanceof IMarketEntry;
    }

    public static ResourceLocation id(IMarketEntry entry) {
        return id(entry.getEntryId());
    }

    /**
     * Dashes in the UUID become underscores, so 123e4567-e89b-… becomes the path
     * "market/123e4567_e89b_…".
     */
    public static ResourceLocation id(UUID entryId) {
        return new ResourceLocation("craftflow", "market/" + entryId.toString().replace('-', '_'));
    }

    public static boolean isMarketRecipeId(@Nullable ResourceLocation id) {
        return id != null && id.m_135827_().equals("craftflow") && id.m_135815_().startsWith("market/");
    }

    @Nullable
    public static IMarketEntry findEntry(@Nullable ResourceLocation id) {
        if (!isMarketRecipeId(id)) return null;
        try {
            return MarketRegistry.getEntryById(UUID.fromString(id.m_135815_().substring("market/".length()).replace('_', '-')));
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(@Nullable IMarketEntry entry) {
        if (entry == null || entry.getCostItem().m_41619_() || entry.getOutputItem().m_41619_()) return null;
        ItemStack cost = entry.getCostItem().m_41777_();
        IngredientRequirement requirement = IngredientRequirement.of(
                Ingredient.m_43927_(new ItemStack(cost.m_41720_(), 1)), cost.m_41613_());
        return new CraftingPlanManager.SpecialRecipeEntry(id(entry), entry.getOutputItem().m_41777_(),
                List.of(cost), List.of(requirement));
    }

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(@Nullable ResourceLocation id) {
        IMarketEntry entry = findEntry(id);
        return entry == null ? null : createEntry(entry);
    }

    @Nullable
    private static MarketBlockEntity findMarket(ServerPlayer player) {
        WirelessMachineBinding.Lookup<MarketBlockEntity> bound =
                WirelessMachineBinding.lookup(player, MarketBlockEntity.class);
        if (bound.applicable() && bound.value() != null) return bound.value();
        return SpecialRecipeHelper.findClosestNearby(player, MarketBlockEntity.class, 8, 4, market -> true);
    }

    /**
     * Unlike the crucible code, these preview errors are sent as literal English text rather than
     * message keys.
     */
    public static void handlePreview(ServerPlayer player, ResourceLocation id,
                                     boolean playerHasRecipe, @Nullable Object network) {
        IMarketEntry entry = findEntry(id);
        if (entry == null) {
            SpecialRecipeHelper.sendPreviewError(player, "Market entry is no longer available");
            return;
        }
        MarketBlockEntity market = findMarket(player);
        if (market == null) {
            SpecialRecipeHelper.sendPreviewError(player, "No Farming for Blockheads market is available nearby");
            return;
        }
        ItemStack cost = entry.getCostItem().m_41777_();
        List<ItemStack> available = SpecialRecipeHelper.listAllAvailableStacks(player.m_150109_(),
                MaterialSources.getBackpackHandlers(player), network);
        // The dry check asks for the full cost count of the cost's item without extracting
        // anything.
        boolean hasEnough = SpecialRecipeHelper.checkIngredientDryStacks(
                Ingredient.m_43927_(new ItemStack(cost.m_41720_(), 1)), cost.m_41613_(), available);
        SpecialRecipeHelper.sendSpecialPreviewWithRecursion(player, id, List.of(cost),
                SpecialRecipeHelper.countAllAvailable(player.m_150109_(),
                        MaterialSources.getBackpackHandlers(player), network),
                network, player.m_284548_(), playerHasRecipe, hasEnough);
    }

    public static void execute(ServerPlayer player, ResourceLocation id, @Nullable Object network) {
        IMarketEntry entry = findEntry(id);
        if (entry == null) {
            SpecialRecipeHelper.sendError(player, "Market entry is no longer available");
            return;
        }
        MarketBlockEntity market = findMarket(player);
        if (market == null) {
            SpecialRecipeHelper.sendError(player, "No Farming for Blockheads market is available nearby");
            return;
        }

        ItemStack cost = entry.getCostItem().m_41777_();
        Ingredient ingredient = Ingredient.m_43927_(new ItemStack(cost.m_41720_(), 1));
        List<IItemHandler> backpacks = MaterialSources.getBackpackHandlers(player);
        List<ItemStack> extracted = new ArrayList<>();
        // The loop runs once per unit of the cost count, each call with a fresh usedCounts map; a
        // failed call returns every stack taken in earlier passes.
        for (int i = 0; i < cost.m_41613_(); i++) {
            ItemStack stack = SpecialRecipeHelper.extractIngredient(ingredient, player.m_150109_(),
                    new HashMap<>(), backpacks, network, false);
            if (stack.m_41619_()) {
                for (ItemStack restore : extracted) SpecialRecipeHelper.returnToBestStorage(player, network, restore);
                SpecialRecipeHelper.sendError(player, "Market payment extraction failed; materials were returned");
                return;
            }
            extracted.add(stack.m_41777_());
        }

        // The menu uses container id -1 and the market's position. Selecting the entry prepares
        // its trade before slot 0 is filled.
        MarketMenu menu = new MarketMenu(-1, player.m_150109_(), market.m_58899_());
        menu.selectMarketEntry(entry.getEntryId(), false);
        // Whatever slot 0 already holds is taken out and given to the player before the payment
        // goes in.
        ItemStack remainder = menu.m_38853_(0).m_6201_(Integer.MAX_VALUE);
        if (!remainder.m_41619_()) SpecialRecipeHelper.returnToPlayer(player, remainder);
        // The payment placed in slot 0 is a fresh copy of the whole cost stack.
        ItemStack payment = cost.m_41777_();
        menu.m_38853_(0).m_5852_(payment);
        // If the menu is not ready to buy, or slot 1 fails its m_8010_ check for the player, slot
        // 0 is emptied back to storage. When nothing comes back, the payment copy is returned
        // instead.
        if (!menu.isReadyToBuy() || !menu.m_38853_(1).m_8010_(player)) {
            ItemStack rejectedPayment = menu.m_38853_(0).m_6201_(Integer.MAX_VALUE);
            SpecialRecipeHelper.returnToBestStorage(player, network,
                    rejectedPayment.m_41619_() ? payment : rejectedPayment);
            SpecialRecipeHelper.sendError(player, "message.craftflow.market.native_rejected");
            return;
        }

        // At most the entry's output count is taken from slot 1; taking nothing triggers the same
        // refund as a rejection.
        ItemStack output = menu.m_38853_(1).m_6201_(entry.getOutputItem().m_41613_());
        if (output.m_41619_()) {
            ItemStack refund = menu.m_38853_(0).m_6201_(Integer.MAX_VALUE);
            SpecialRecipeHelper.returnToBestStorage(player, network,
                    refund.m_41619_() ? payment : refund);
            SpecialRecipeHelper.sendError(player, "message.craftflow.market.native_no_output");
            return;
        }
        // Slot 1's m_142406_ runs with the player and the taken output before the output is
        // recorded.
        menu.m_38853_(1).m_142406_(player, output);
        SpecialRecipeHelper.recordExecutionOutput(player, output);
        SpecialRecipeHelper.sendSuccess(player, "message.craftflow.market.completed", output.m_41786_());
    }
}
