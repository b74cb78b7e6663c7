/*
 * Runs maid altar recipes on a player's behalf. It pulls ingredients from the player's inventory,
 * backpacks or a storage network, places them on a nearby or bound six-slot altar, and collects
 * the result. Execution first checks the recipe, the altar and the player's Power. If Power falls
 * short, it rolls Power Point values and asks the client to confirm, keeping one pending
 * confirmation per player until handleConfirmation consumes it. During the craft, two thread-local
 * captures let the entity-join listener pick up the spawned items or entities. Every failure after
 * extraction returns materials and restores the previous Power.
 */
package com.calvaria.craftflow.server;

import com.github.tartaricacid.touhoulittlemaid.block.BlockAltar;
import com.github.tartaricacid.touhoulittlemaid.capability.PowerCapability;
import com.github.tartaricacid.touhoulittlemaid.capability.PowerCapabilityProvider;
import com.github.tartaricacid.touhoulittlemaid.crafting.AltarRecipe;
import com.github.tartaricacid.touhoulittlemaid.init.InitItems;
import com.github.tartaricacid.touhoulittlemaid.inventory.AltarRecipeInventory;
import com.github.tartaricacid.touhoulittlemaid.item.ItemEntityPlaceholder;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityAltar;
import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;
import com.calvaria.craftflow.mixin.TouhouMaidBlockAltarInvoker;
import com.calvaria.craftflow.network.PowerPointConfirmationPayload;
import com.calvaria.craftflow.network.PseudoCraftNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

public final class TouhouMaidAltarIntegration {
    /**
     * Number of altar slots a complete setup must expose; extracted inputs are padded with empty
     * stacks to this length before matching.
     */
    private static final int ALTAR_SIZE = 6;
    /**
     * Horizontal search radius for the nearest altar when no wireless binding applies; SEARCH_Y is
     * the vertical radius.
     */
    private static final int SEARCH_XZ = 8;
    private static final int SEARCH_Y = 4;
    /**
     * A confirmation stays usable for 30 seconds after it is created; expired ones are dropped
     * lazily when read.
     */
    private static final long CONFIRMATION_TTL_MS = 30_000L;
    /**
     * At most one pending confirmation per player UUID; a new roll replaces the previous entry.
     */
    private static final Map<UUID, PendingConfirmation> PENDING = new HashMap<>();
    /**
     * Set only inside craft's placement loop, so the entity-join listener sees a capture only for
     * entities spawned synchronously on the crafting thread.
     */
    private static final ThreadLocal<OutputCapture> ACTIVE_OUTPUT = new ThreadLocal<>();
    private static final ThreadLocal<EntityCapture> ACTIVE_ENTITY = new ThreadLocal<>();

    private TouhouMaidAltarIntegration() {
    }

    /**
     * Plain type test used to route a recipe to this integration.
     */
    public static boolean isAltarRecipe(Recipe<?> recipe) {
        return recipe instanceof AltarRecipe;
    }

    /**
     * Looks the id up in the level's recipe manager and is true only when it resolves to an altar
     * recipe; unknown ids give false.
     */
    public static boolean isAltarRecipeId(Level level, ResourceLocation recipeId) {
        return level.m_7465_().m_44043_(recipeId).filter(AltarRecipe.class::isInstance).isPresent();
    }

    /**
     * Builds a plan entry needing one of each non-empty ingredient, so duplicate ingredients stay
     * separate requirements. Returns null for non-altar recipes or recipes whose ingredients are
     * all empty. Entity recipes are accepted here too and get a placeholder output.
     */
    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createFinalEntry(Recipe<?> recipe, Level level) {
        if (!(recipe instanceof AltarRecipe altarRecipe)) {
            return null;
        }
        List<IngredientRequirement> inputs = new ArrayList<>();
        for (Ingredient ingredient : altarRecipe.m_7527_()) {
            if (!ingredient.m_43947_()) {
                inputs.add(IngredientRequirement.of(ingredient, 1));
            }
        }
        if (inputs.isEmpty()) {
            return null;
        }
        ItemStack output = getOutputItem(altarRecipe, level);
        // Previews skip requirements whose display stack is empty, so the preview list can be
        // shorter than the input list.
        List<ItemStack> previews = new ArrayList<>(inputs.size());
        for (IngredientRequirement requirement : inputs) {
            ItemStack preview = requirement.displayStack();
            if (!preview.m_41619_()) {
                previews.add(preview);
            }
        }
        return new CraftingPlanManager.SpecialRecipeEntry(altarRecipe.m_6423_(), output, previews, inputs);
    }

    /**
     * Same as createFinalEntry but rejects entity-producing recipes, so only item crafts become
     * ordinary entries.
     */
    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!(recipe instanceof AltarRecipe altarRecipe) || !altarRecipe.isItemCraft()) {
            return null;
        }
        return createFinalEntry(recipe, level);
    }

    /**
     * Returns a copy of the recipe's result; entity recipes have an empty result and get an entity
     * placeholder item tagged with the recipe id instead.
     */
    public static ItemStack getOutputItem(AltarRecipe recipe, Level level) {
        ItemStack output = recipe.m_8043_(level.m_9598_());
        if (!output.m_41619_()) {
            return output.m_41777_();
        }
        return ItemEntityPlaceholder.setRecipeId(new ItemStack(InitItems.ENTITY_PLACEHOLDER.get()), recipe.m_6423_());
    }

    /**
     * Succeeds when findSetup finds any idle, complete altar; otherwise it reports a preview error
     * to the player.
     */
    public static boolean validatePreview(ServerPlayer player) {
        if (findSetup(player) != null) {
            return true;
        }
        SpecialRecipeHelper.sendPreviewError(player, "附近没有空闲且完整的女仆祭坛");
        return false;
    }

    /**
     * Resolves the network from the flag through the helper, then passes the same flag on so a
     * later confirmation resolves it the same way.
     */
    public static void execute(ServerPlayer player, ResourceLocation recipeId, boolean useNetwork) {
        executeInternal(player, recipeId, SpecialRecipeHelper.getNetwork(player, useNetwork, null), useNetwork);
    }

    /**
     * Treats a supplied network as the flag: null means inventory and backpacks only.
     */
    public static void execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network) {
        executeInternal(player, recipeId, network, network != null);
    }

    /**
     * Checks run in order: recipe, altar, Power capability, cost cap, then affordability. Only the
     * last two can reach the confirmation path.
     */
    private static void executeInternal(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network, boolean useNetwork) {
        AltarRecipe recipe = findRecipe(player, recipeId);
        if (recipe == null) {
            SpecialRecipeHelper.sendError(player, "不是女仆祭坛配方");
            return;
        }

        AltarSetup setup = findSetup(player);
        if (setup == null) {
            SpecialRecipeHelper.sendError(player, "附近没有空闲且完整的女仆祭坛");
            return;
        }

        PowerCapability power = player.getCapability(PowerCapabilityProvider.POWER_CAP).resolve().orElse(null);
        if (power == null) {
            SpecialRecipeHelper.sendError(player, "无法读取玩家 Power");
            return;
        }

        // The player's Power tops out at 5, so a costlier recipe can never be paid even with
        // points. Any stale confirmation is cleared first.
        if (recipe.getPowerCost() > 5.0F) {
            PENDING.remove(player.m_20148_());
            SpecialRecipeHelper.sendError(player, "该配方所需 Power 超过玩家上限");
            return;
        }

        // The 0.0001 tolerance absorbs float rounding: with 2.4999999 Power and cost 2.5 the craft
        // still runs. No points are spent in that case.
        if (power.get() + 0.0001F >= recipe.getPowerCost()) {
            PENDING.remove(player.m_20148_());
            craft(player, recipe, setup, network, power, new int[0]);
            return;
        }

        // Re-send an unexpired confirmation for the same recipe instead of rolling new point values
        PendingConfirmation pending = PENDING.get(player.m_20148_());
        long now = System.currentTimeMillis();
        if (pending != null && pending.expiresAt() >= now && pending.recipeId().equals(recipeId)) {
            sendConfirmation(player, pending, power.get(), recipe.getPowerCost());
            return;
        }

        // Materials are checked only after rolling, because the roll decides how many Power Point
        // items must also be available.
        int[] pointValues = rollRequiredPowerPoints(player, power.get(), recipe.getPowerCost());
        if (!hasAllMaterials(player, recipe, network, pointValues.length)) {
            SpecialRecipeHelper.sendError(player, "材料或 Power Point 不足");
            return;
        }

        // Random nonce ties the client's answer to this exact confirmation; answers carrying any
        // other nonce are ignored.
        long nonce = player.m_217043_().m_188505_();
        PendingConfirmation confirmation = new PendingConfirmation(recipeId, useNetwork, nonce, now + CONFIRMATION_TTL_MS, pointValues);
        PENDING.put(player.m_20148_(), confirmation);
        sendConfirmation(player, confirmation, power.get(), recipe.getPowerCost());
    }

    /**
     * Consumes the pending entry before anything else, so a nonce can be answered only once.
     * Declining simply discards it. Recipe, altar and Power are all read again because they may
     * have changed while the client decided.
     */
    public static void handleConfirmation(ServerPlayer player, long nonce, boolean confirmed) {
        PendingConfirmation pending = PENDING.get(player.m_20148_());
        if (pending == null || pending.nonce() != nonce) {
            return;
        }
        PENDING.remove(player.m_20148_());
        if (!confirmed) {
            return;
        }
        if (pending.expiresAt() < System.currentTimeMillis()) {
            SpecialRecipeHelper.sendError(player, "Power Point 确认已过期，请重新合成");
            return;
        }

        AltarRecipe recipe = findRecipe(player, pending.recipeId());
        AltarSetup setup = findSetup(player);
        PowerCapability power = player.getCapability(PowerCapabilityProvider.POWER_CAP).resolve().orElse(null);
        if (recipe == null || setup == null || power == null) {
            SpecialRecipeHelper.sendError(player, "祭坛状态已变化，请重新合成");
            return;
        }

        // Recomputes how many of the rolled points are still needed against current Power. More
        // Power since the roll means fewer points, and -1 means even all of them no longer reach
        // the cost.
        int count = requiredPrefixLength(power.get(), recipe.getPowerCost(), pending.pointValues());
        if (count < 0) {
            SpecialRecipeHelper.sendError(player, "Power 状态已变化，请重新合成");
            return;
        }
        // Only the needed prefix is spent; the other rolled values are dropped.
        int[] pointValues = new int[count];
        System.arraycopy(pending.pointValues(), 0, pointValues, 0, count);
        // The network is resolved again from the stored flag rather than reused, since the pending
        // entry keeps only the flag.
        Object network = SpecialRecipeHelper.getNetwork(player, pending.useNetwork(), null);
        if (!hasAllMaterials(player, recipe, network, pointValues.length)) {
            SpecialRecipeHelper.sendError(player, "材料或 Power Point 已发生变化");
            return;
        }
        craft(player, recipe, setup, network, power, pointValues);
        // The execution that asked for this confirmation is over, so nothing else collects the output.
        for (ItemStack output : SpecialRecipeHelper.drainExecutionOutputs(player)) SpecialRecipeHelper.returnToPlayer(player, output);
    }

    /**
     * Drops an expired entry on read, so it reports true only for a live confirmation of the same
     * recipe id.
     */
    public static boolean hasPending(ServerPlayer player, ResourceLocation recipeId) {
        PendingConfirmation pending = PENDING.get(player.m_20148_());
        if (pending == null) {
            return false;
        }
        if (pending.expiresAt() < System.currentTimeMillis()) {
            PENDING.remove(player.m_20148_());
            return false;
        }
        return pending.recipeId().equals(recipeId);
    }

    /**
     * Unconditional removal; missing entries are ignored by the map.
     */
    public static void clearPending(UUID playerUuid) {
        PENDING.remove(playerUuid);
    }

    // While an altar craft runs, collects spawned result entities and intercepts dropped output items
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureOutput(EntityJoinLevelEvent event) {
        // Client-side joins are ignored; captures exist only on the server thread running craft.
        if (event.getLevel().f_46443_) {
            return;
        }
        EntityCapture entityCapture = ACTIVE_ENTITY.get();
        // Matching entities are only recorded, not cancelled, so they still enter the world; only
        // their presence is checked afterwards.
        if (entityCapture != null && event.getEntity().m_6095_() == entityCapture.expected()) {
            entityCapture.entities().add(event.getEntity());
        }

        OutputCapture output = ACTIVE_OUTPUT.get();
        if (output == null || !(event.getEntity() instanceof ItemEntity itemEntity)) {
            return;
        }
        // Matches on item and tags, ignoring count. A matching drop is copied into the capture and
        // kept out of the world, so the result is returned through the execution outputs instead
        // of landing at the altar.
        if (ItemStack.m_150942_(output.expected(), itemEntity.m_32055_())) {
            output.outputs().add(itemEntity.m_32055_().m_41777_());
            event.setCanceled(true);
            itemEntity.m_146870_();
        }
    }

    /**
     * The total shown is the sum of point values over 100; points [85, 90] display as 1.75 Power.
     */
    private static void sendConfirmation(ServerPlayer player, PendingConfirmation pending, float current, float needed) {
        float total = 0.0F;
        for (int value : pending.pointValues()) {
            total += value / 100.0F;
        }
        PseudoCraftNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
            new PowerPointConfirmationPayload(pending.nonce(), pending.pointValues().length, current, needed, total));
    }

    /**
     * Each value is 60 plus two draws of 0..29, so 60..118, worth 0.60..1.18 Power. Points are
     * added until the target is reached or 16 are rolled. Example: Power 1.0, cost 2.5, rolls 85
     * then 90 give 1.85 then 2.75, so two points. If 16 points still fall short, hasAllMaterials
     * is asked for all 16 and the later prefix check returns -1.
     */
    private static int[] rollRequiredPowerPoints(ServerPlayer player, float currentPower, float targetPower) {
        List<Integer> points = new ArrayList<>();
        float power = currentPower;
        while (power + 0.0001F < targetPower && points.size() < 16) {
            int value = 60 + player.m_217043_().m_188503_(30) + player.m_217043_().m_188503_(30);
            points.add(value);
            power += value / 100.0F;
        }
        int[] result = new int[points.size()];
        for (int i = 0; i < points.size(); i++) {
            result[i] = points.get(i);
        }
        return result;
    }

    // Number of leading point values needed to reach the target, or -1 if all of them are not enough
    private static int requiredPrefixLength(float currentPower, float targetPower, int[] pointValues) {
        // Example: Power 1.5, cost 2.5, points [85, 90]. After the first point Power is 2.35,
        // still short; after the second it is 3.25, so 2. At Power 1.7 the first point already
        // reaches 2.55, so 1.
        if (currentPower + 0.0001F >= targetPower) {
            return 0;
        }
        float power = currentPower;
        for (int i = 0; i < pointValues.length; i++) {
            power += pointValues[i] / 100.0F;
            if (power + 0.0001F >= targetPower) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * A dry run over one combined snapshot of inventory, backpacks and network that needs one
     * match per non-empty ingredient. Nothing is extracted here.
     */
    private static boolean hasAllMaterials(ServerPlayer player, AltarRecipe recipe, @Nullable Object network, int powerPointCount) {
        var backpackHandlers = MaterialSources.getBackpackHandlers(player);
        List<ItemStack> available = SpecialRecipeHelper.listAllAvailableStacks(player.m_150109_(), backpackHandlers, network);
        for (Ingredient ingredient : recipe.m_7527_()) {
            if (!ingredient.m_43947_() && !SpecialRecipeHelper.checkIngredientDryStacks(ingredient, 1, available)) {
                return false;
            }
        }
        // Power Points are checked in the same snapshot as the ingredients; zero points skips the
        // check.
        return powerPointCount <= 0
            || SpecialRecipeHelper.checkStackDry(new ItemStack(InitItems.POWER_POINT.get()), powerPointCount, available);
    }

    /**
     * Order matters: extract inputs, verify the recipe against a probe, take Power Points, add
     * their Power, place inputs with captures armed, then verify that the slots emptied and output
     * appeared. Each failure undoes everything done so far, including restoring the Power saved
     * before the points were added.
     */
    private static void craft(ServerPlayer player, AltarRecipe recipe, AltarSetup setup, @Nullable Object network,
                              PowerCapability power, int[] powerPointValues) {
        // The altar block must carry the invoker interface that exposes the altar's place-or-craft
        // action; without it nothing is extracted.
        if (!(setup.anchor().m_58900_().m_60734_() instanceof TouhouMaidBlockAltarInvoker invoker)) {
            SpecialRecipeHelper.sendError(player, "女仆祭坛执行入口未加载");
            return;
        }

        var backpackHandlers = MaterialSources.getBackpackHandlers(player);
        // Shared across all extractions in this loop and passed to each call.
        Map<Item, Integer> usedCounts = new HashMap<>();
        List<ItemStack> rollback = new ArrayList<>();
        List<ItemStack> placed = new ArrayList<>(ALTAR_SIZE);
        // Slot order follows ingredient order, with empty ingredients kept as empty stacks, so
        // index i lines up with the i-th altar slot.
        for (Ingredient ingredient : recipe.m_7527_()) {
            if (ingredient.m_43947_()) {
                placed.add(ItemStack.f_41583_);
                continue;
            }
            ItemStack extracted = SpecialRecipeHelper.extractIngredient(ingredient, player.m_150109_(), usedCounts,
                backpackHandlers, network, CraftingPlanManager.isIngredientNbtExact(ingredient));
            if (extracted.m_41619_()) {
                rollback(player, network, rollback);
                SpecialRecipeHelper.sendError(player, "材料提取失败，请重新合成");
                return;
            }
            rollback.add(extracted);
            placed.add(extracted);
        }
        while (placed.size() < ALTAR_SIZE) {
            placed.add(ItemStack.f_41583_);
        }

        // Matching is tried on copies in a fresh inventory, so a mismatch is caught before
        // anything touches the real altar.
        AltarRecipeInventory probe = new AltarRecipeInventory();
        for (int i = 0; i < ALTAR_SIZE; i++) {
            probe.m_6836_(i, placed.get(i).m_41777_());
        }
        if (!recipe.matches(probe, setup.level())) {
            rollback(player, network, rollback);
            SpecialRecipeHelper.sendError(player, "目标女仆祭坛配方与提取材料不匹配，材料已返还");
            return;
        }

        // One Power Point item is taken per value. The items are removed from storage, and their
        // Power comes from the rolled values rather than from the items.
        List<ItemStack> points = new ArrayList<>();
        for (int value : powerPointValues) {
            ItemStack stack = SpecialRecipeHelper.findItemInSources(InitItems.POWER_POINT.get(), player.m_150109_(), backpackHandlers, network);
            if (stack.m_41619_()) {
                rollback.addAll(points);
                rollback(player, network, rollback);
                SpecialRecipeHelper.sendError(player, "Power Point 提取失败，请重新合成");
                return;
            }
            points.add(stack);
        }
        // Saved so every later failure can set Power back exactly, including any amount clamped at
        // the cap.
        float beforePower = power.get();
        for (int value : powerPointValues) {
            addPowerPointValue(player, power, value);
        }

        // Item crafts capture dropped items matching the recipe result; entity crafts capture
        // entities of the recipe's entity type. Exactly one of the two is armed.
        OutputCapture capture = recipe.isItemCraft() ? new OutputCapture(recipe.m_8043_(setup.level().m_9598_()).m_41777_(), new ArrayList<>()) : null;
        EntityCapture entityCapture = recipe.isItemCraft() ? null : new EntityCapture(recipe.getEntityType(), new ArrayList<>());
        if (capture != null) {
            ACTIVE_OUTPUT.set(capture);
        }
        if (entityCapture != null) {
            ACTIVE_ENTITY.set(entityCapture);
        }
        // Each input is placed by simulating the player using it on its altar slot
        ItemStack originalMainHand = player.m_21205_().m_41777_();
        // Each input is placed by holding a single-count copy in the main hand and invoking the
        // altar's use action on its slot. The hand is cleared after each use, and the original
        // main-hand item is restored in finally.
        try {
            for (int i = 0; i < ALTAR_SIZE; i++) {
                ItemStack input = placed.get(i);
                if (input.m_41619_()) {
                    continue;
                }
                player.m_21008_(InteractionHand.MAIN_HAND, input.m_255036_(1));
                invoker.craftflow$takeInOrCraft(setup.level(), setup.slots().get(i), player);
                player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            }
        } catch (RuntimeException exception) {
            // Any runtime failure while placing clears whatever reached the slots, returns
            // extracted inputs and points, and restores Power.
            ACTIVE_OUTPUT.remove();
            rollbackPlaced(setup, player, network);
            rollback(player, network, rollback);
            rollback(player, network, points);
            power.set(beforePower);
            SpecialRecipeHelper.sendError(player, "女仆祭坛启动失败，材料和 Power Point 已返还");
            CraftFlow.LOGGER.error("[TouhouMaid] altar spawn failed for {}", recipe.m_6423_(), exception);
            return;
        } finally {
            // Runs on every path, so the player's real main-hand item is restored and neither
            // capture leaks into later entity joins.
            player.m_21008_(InteractionHand.MAIN_HAND, originalMainHand);
            if (capture != null) {
                ACTIVE_OUTPUT.remove();
            }
            if (entityCapture != null) {
                ACTIVE_ENTITY.remove();
            }
        }

        // A completed altar craft consumes all six slot items. Anything left means the recipe did
        // not fire, so the slots are cleared and the extracted lists returned.
        if (!areSlotsEmpty(setup)) {
            // Placed slot items are only cleared; the extracted originals in the rollback lists
            // are what go back to storage.
            rollbackPlaced(setup, player, network);
            rollback(player, network, rollback);
            rollback(player, network, points);
            power.set(beforePower);
            SpecialRecipeHelper.sendError(player, "女仆祭坛未完成目标配方，祭坛材料已返还");
            return;
        }
        // Slots emptied but no entity of the expected type joined; the slots are already empty, so
        // only the extracted lists are returned.
        if (entityCapture != null && entityCapture.entities().isEmpty()) {
            rollback(player, network, rollback);
            rollback(player, network, points);
            power.set(beforePower);
            SpecialRecipeHelper.sendError(player, "女仆祭坛实体产物生成失败，材料和 Power Point 已返还");
            return;
        }
        // The altar consumed the inputs but no matching item drop reached the listener.
        if (capture != null && capture.outputs().isEmpty()) {
            rollback(player, network, rollback);
            rollback(player, network, points);
            power.set(beforePower);
            SpecialRecipeHelper.sendError(player, "女仆祭坛产物未能加入世界，材料和 Power Point 已返还");
            return;
        }

        // Captured items are handed to the execution's output list; the caller, or
        // handleConfirmation, moves them to the player.
        if (capture != null) {
            for (ItemStack output : capture.outputs()) {
                SpecialRecipeHelper.recordExecutionOutput(player, output.m_41777_());
            }
        }
        // The success message uses the display name, which is the placeholder's name for entity
        // recipes.
        ItemStack output = getOutputItem(recipe, setup.level());
        SpecialRecipeHelper.sendSuccess(player, "message.craftflow.maid.completed", output.m_41786_());
    }

    /**
     * True when the single stack of every altar slot is empty.
     */
    private static boolean areSlotsEmpty(AltarSetup setup) {
        for (TileEntityAltar slot : setup.slots()) {
            if (!slot.handler.getStackInSlot(0).m_41619_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears each occupied slot, marks it changed and refreshes it so the cleared state is shown.
     */
    private static void rollbackPlaced(AltarSetup setup, ServerPlayer player, @Nullable Object network) {
        for (TileEntityAltar slot : setup.slots()) {
            ItemStack stack = slot.handler.getStackInSlot(0).m_41777_();
            if (stack.m_41619_()) {
                continue;
            }
            slot.handler.setStackInSlot(0, ItemStack.f_41583_);
            slot.m_6596_();
            slot.refresh();
            // Each slot holds a copy of a held input; the extracted original comes back through rollback.
        }
    }

    // Power above the cap of 5 is converted into experience
    private static void addPowerPointValue(ServerPlayer player, PowerCapability power, int value) {
        // Example: Power 4.6 and value 80. The 0.8 gain would reach 5.4, so Power rises by 0.4 to
        // 5 and the player gets 80 / 4 = 20 experience. Integer division applies to the whole
        // value, not to the part above the cap.
        float gain = value / 100.0F;
        if (power.get() + gain > 5.0F) {
            power.add(5.0F - power.get());
            player.m_6756_(value / 4);
        } else {
            power.add(gain);
        }
    }

    /**
     * Each stack is returned as a copy to the best storage the helper picks, the network when one
     * is given.
     */
    private static void rollback(ServerPlayer player, @Nullable Object network, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            SpecialRecipeHelper.returnToBestStorage(player, network, stack.m_41777_());
        }
    }

    /**
     * Same lookup as isAltarRecipeId, but it casts and yields null for unknown or non-altar ids.
     */
    @Nullable
    private static AltarRecipe findRecipe(ServerPlayer player, ResourceLocation recipeId) {
        return player.m_284548_().m_7465_().m_44043_(recipeId)
            .filter(AltarRecipe.class::isInstance)
            .map(AltarRecipe.class::cast)
            .orElse(null);
    }

    /**
     * When a wireless binding applies, only the bound altar is considered and there is no fallback
     * search, so a busy or broken bound altar gives null. Otherwise the closest qualifying altar
     * within the search box is used.
     */
    @Nullable
    private static AltarSetup findSetup(ServerPlayer player) {
        WirelessMachineBinding.Lookup<TileEntityAltar> binding = WirelessMachineBinding.lookup(
            player,
            TileEntityAltar.class,
            altar -> altar.isRender()
                && altar.m_58904_() instanceof ServerLevel serverLevel
                && inspectSetup(serverLevel, altar) != null);
        if (binding.applicable()) {
            TileEntityAltar altar = binding.value();
            return altar != null && altar.m_58904_() instanceof ServerLevel serverLevel
                ? inspectSetup(serverLevel, altar)
                : null;
        }
        // The predicate already runs inspectSetup, and it runs again on the chosen anchor to build
        // the setup.
        TileEntityAltar anchor = SpecialRecipeHelper.findClosestNearby(player, TileEntityAltar.class, SEARCH_XZ, SEARCH_Y,
            altar -> altar.isRender() && inspectSetup(player.m_284548_(), altar) != null);
        return anchor == null ? null : inspectSetup(player.m_284548_(), anchor);
    }

    /**
     * A setup is usable only if the anchor renders, is an altar block, and lists exactly six
     * positions. Each position must be an altar entity that can hold an item and is currently
     * empty. Any occupied slot makes the altar count as busy.
     */
    @Nullable
    private static AltarSetup inspectSetup(ServerLevel level, TileEntityAltar anchor) {
        if (!anchor.isRender() || !(anchor.m_58900_().m_60734_() instanceof BlockAltar)
            || anchor.getCanPlaceItemPosList() == null
            || anchor.getCanPlaceItemPosList().getData().size() != ALTAR_SIZE) {
            return null;
        }
        // Slots are kept in the anchor's position-list order, which is the index order craft uses
        // when placing inputs.
        List<TileEntityAltar> slots = new ArrayList<>(ALTAR_SIZE);
        for (BlockPos pos : anchor.getCanPlaceItemPosList().getData()) {
            if (!(level.m_7702_(pos) instanceof TileEntityAltar slot)
                || !slot.isCanPlaceItem() || !slot.handler.getStackInSlot(0).m_41619_()) {
                return null;
            }
            slots.add(slot);
        }
        return new AltarSetup(level, anchor, slots);
    }

    /**
     * The level, the anchor altar, and its six slot altars in placement order.
     */
    private record AltarSetup(ServerLevel level, TileEntityAltar anchor, List<TileEntityAltar> slots) {
    }

    /**
     * The rolled point values are kept so a repeated request resends the same numbers and the
     * confirmation spends a prefix of them.
     */
    private record PendingConfirmation(ResourceLocation recipeId, boolean useNetwork, long nonce, long expiresAt, int[] pointValues) {
    }

    /**
     * The expected result stack compared by item and tags, and the copies of captured drops.
     */
    private record OutputCapture(ItemStack expected, List<ItemStack> outputs) {
    }

    /**
     * The recipe's entity type and every entity of that type that joined during placement.
     */
    private record EntityCapture(EntityType<?> expected, List<Entity> entities) {
    }
}
