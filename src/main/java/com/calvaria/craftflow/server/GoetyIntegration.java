/*
 * Connects the crafting planner to Goety's dark-altar rituals and necro-brazier recipes. It
 * classifies recipes, turns them into planner entries, previews whether a nearby altar or brazier
 * could run them, and runs them by pulling materials from the player's inventory, backpacks and an
 * optional network object. The execute path resolves the id with findRecipe and sends brazier
 * recipes to executeMachine, which switches to a batch path when the yzzz_fix mod is loaded.
 * Rituals pass through a chain of altar, cage, soul, pedestal, research, structure, summon and
 * material checks before items are extracted and the ritual starts. Once extraction has begun,
 * failures hand taken items back through returnToBestStorage, and a successful start registers the
 * expected output with AsyncSpecialOutputTracker.
 */
package com.calvaria.craftflow.server;

import com.Polarice3.Goety.common.blocks.entities.CursedCageBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.NecroBrazierBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.SoulCandlestickBlockEntity;
import com.Polarice3.Goety.common.crafting.BrazierRecipe;
import com.Polarice3.Goety.common.crafting.ModRecipeSerializer;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.Polarice3.Goety.common.items.SoulTransferItem;
import com.Polarice3.Goety.common.research.Research;
import com.Polarice3.Goety.common.research.ResearchList;
import com.Polarice3.Goety.common.ritual.Ritual;
import com.Polarice3.Goety.common.ritual.RitualRequirements;
import com.Polarice3.Goety.utils.SEHelper;
import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandler;

/**
 * Goety 黑暗仪式 & 亡灵火炉配方处理
 */
public class GoetyIntegration {

    /**
     * Upper limit on a brazier batch for both yzzz_fix paths. It is also the batch size used
     * directly when the recipe's soul cost is zero or less, because the energy-divided-by-cost
     * calculation is then skipped.
     */
    private static final int YZZZFIX_MAX_BRAZIER_BATCH = 64;

    // ─── yzzz_fix 检测 ───

    private static boolean hasYzzzFix() {
        // Queried on every call and not cached, so the preview, execution and soul-energy paths
        // all follow the same loaded-mod answer at the time they run.
        return ModList.get().isLoaded("yzzz_fix");
    }

    // ─── 判断 ───

    public static boolean isRitualRecipe(Recipe<?> recipe) {
        // The instanceof test is what loads the Goety class. If that class cannot be loaded, the
        // NoClassDefFoundError is caught and the recipe is treated as not a ritual.
        try {
            return recipe instanceof RitualRecipe;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Uses the same guarded instanceof pattern as isRitualRecipe, here for BrazierRecipe.
     */
    public static boolean isBrazierRecipe(Recipe<?> recipe) {
        try {
            return recipe instanceof BrazierRecipe;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Currently tests for the same type as isBrazierRecipe. createMachineEntry uses it as its
     * gate, so widening this test widens which recipes can become machine entries.
     */
    public static boolean isMachineRecipe(Recipe<?> recipe) {
        try {
            return recipe instanceof BrazierRecipe;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    // ─── 条目创建 ───

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        // Rituals become one count-1 requirement per usable ingredient, with the activation item
        // first. Every other recipe falls through to createMachineEntry. Catching Throwable turns
        // any failure, including missing Goety classes, into a null entry.
        try {
            if (recipe instanceof RitualRecipe ritual) {
                List<IngredientRequirement> reqs = new ArrayList<>();
                // The activation item is added before the pedestal ingredients so it leads both
                // the requirement list and the display list. It is skipped when m_43947_ reports
                // true, the same filter used for the ingredients.
                if (!ritual.getActivationItem().m_43947_()) {
                    reqs.add(IngredientRequirement.of(ritual.getActivationItem(), 1));
                }
                for (Ingredient ing : ritual.m_7527_()) {
                    if (!ing.m_43947_()) reqs.add(IngredientRequirement.of(ing, 1));
                }
                ItemStack output = getOutputItem(ritual, level);
                // A ritual whose output cannot be resolved, even through the reflective fallback
                // in getOutputItem, produces no entry at all.
                if (output.m_41619_()) return null;
                // Display items are derived from the requirements, and any display stack that
                // passes the m_41619_ test is dropped. The display list can therefore be shorter
                // than reqs.
                List<ItemStack> displayItems = reqs.stream()
                        .map(IngredientRequirement::displayStack)
                        .filter(s -> !s.m_41619_())
                        .toList();
                // The entry's id comes from m_6423_, the same id that findRecipe compares against
                // when it looks recipes up again.
                return new CraftingPlanManager.SpecialRecipeEntry(
                        ritual.m_6423_(), output, displayItems, reqs);
            }
            return createMachineEntry(recipe, level);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Builds an entry for non-ritual machine recipes only. The RitualRecipe test below guards
     * direct callers, because rituals get their own layout in createEntry.
     */
    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createMachineEntry(Recipe<?> recipe, Level level) {
        try {
            if (!isMachineRecipe(recipe)) return null;
            if (recipe instanceof RitualRecipe) return null;

            List<IngredientRequirement> reqs = new ArrayList<>();
            for (Ingredient ing : recipe.m_7527_()) {
                if (!ing.m_43947_()) reqs.add(IngredientRequirement.of(ing, 1));
            }
            // Unlike a ritual, a machine recipe with no usable ingredients yields null instead of
            // an entry that has no requirements.
            if (reqs.isEmpty()) return null;

            ItemStack output = getOutputItem(recipe, level);
            if (output.m_41619_()) return null;
            List<ItemStack> displayItems = reqs.stream()
                    .map(IngredientRequirement::displayStack)
                    .filter(s -> !s.m_41619_())
                    .toList();
            return new CraftingPlanManager.SpecialRecipeEntry(
                    recipe.m_6423_(), output, displayItems, reqs);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * First asks the recipe for its result through m_8043_ with the level's m_9598_. If that stack
     * passes the m_41619_ test, it scans only the fields declared on the recipe's own class, in
     * reflection order, and returns the first ItemStack that does not pass that test. Any
     * reflection exception ends the scan, and the result is then f_41583_. On the reflective path
     * the returned object is the field value itself.
     */
    public static ItemStack getOutputItem(Recipe<?> recipe, Level level) {
        ItemStack stack = recipe.m_8043_(level.m_9598_());
        if (!stack.m_41619_()) return stack;
        // 回退：反射查找配方中第一个非空的 ItemStack 字段
        try {
            for (var field : recipe.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object v = field.get(recipe);
                if (v instanceof ItemStack s && !s.m_41619_()) return s;
            }
        } catch (Exception ignored) {}
        return ItemStack.f_41583_;
    }

    // ─── 配方查找 ───

    @Nullable
    public static Recipe<?> findRecipe(ResourceLocation recipeId, Level level) {
        // Tries a direct lookup by id first. If that fails, it walks every recipe of Goety's
        // ritual type and matches on m_6423_. It returns null when neither search finds the id.
        Optional<? extends Recipe<?>> direct = level.m_7465_().m_44043_(recipeId);
        if (direct.isPresent()) return direct.get();
        for (Recipe<?> r : level.m_7465_().m_44013_(ModRecipeSerializer.RITUAL_TYPE.get())) {
            if (r.m_6423_().equals(recipeId)) return r;
        }
        return null;
    }

    // ═══════════════════════════════════════════
    //  工具方法
    // ═══════════════════════════════════════════

    private static int calcTotalSoulCost(RitualRecipe ritual) {
        // The soul cost is multiplied by the duration when the duration is positive. For example,
        // cost 2 with duration 30 gives 60. A duration of 0 or less gives the plain cost. The
        // result is compared against the cursed cage's souls in execute.
        int per = ritual.getSoulCost();
        int d = ritual.getDuration();
        return d > 0 ? per * d : per;
    }

    /**
     * Builds the preview display list from the m_255036_(1) form of each first matching stack,
     * starting with the activation item. Ingredients with no matching stacks, or whose first match
     * passes m_41619_, are left out.
     */
    private static List<ItemStack> collectNeededItems(RitualRecipe ritual) {
        List<ItemStack> items = new ArrayList<>();
        ItemStack[] act = ritual.getActivationItem().m_43908_();
        if (act.length > 0 && !act[0].m_41619_()) items.add(act[0].m_255036_(1));
        for (Ingredient ing : ritual.m_7527_()) {
            ItemStack[] s = ing.m_43908_();
            if (s.length > 0 && !s[0].m_41619_()) items.add(s[0].m_255036_(1));
        }
        return items;
    }

    private static boolean checkAllIngredientsSimple(RitualRecipe ritual,
                                                       Map<Item, Integer> pooled) {
        Map<Item, Integer> tmp = new HashMap<>(pooled);
        if (!SpecialRecipeHelper.checkIngredientDrySimple(ritual.getActivationItem(), 1, tmp))
            return false;
        for (Ingredient ing : ritual.m_7527_()) {
            if (!SpecialRecipeHelper.checkIngredientDrySimple(ing, 1, tmp))
                return false;
        }
        return true;
    }

    private static boolean checkAllIngredientsStacks(RitualRecipe ritual,
                                                       Inventory inventory,
                                                       List<IItemHandler> backpacks,
                                                       @Nullable Object network) {
        return checkAllIngredientsStacks(ritual, inventory, backpacks, network, network != null);
    }

    /**
     * The same avail list is handed to every check, with the activation item first and then each
     * ingredient, each asking for a count of 1.
     */
    private static boolean checkAllIngredientsStacks(RitualRecipe ritual,
                                                       Inventory inventory,
                                                       List<IItemHandler> backpacks,
                                                       @Nullable Object network,
                                                       boolean includeOptionalStorages) {
        List<ItemStack> avail = SpecialRecipeHelper.listAllAvailableStacks(inventory, backpacks, network);
        // The optional-storage snapshot is added only when the caller asks for optional storages
        // and no network object is present. execute feeds its networked flag in as that request.
        if (includeOptionalStorages && network == null) avail.addAll(OptionalStorageCompat.snapshot(inventory.f_35978_));
        if (!SpecialRecipeHelper.checkIngredientDryStacks(
                ritual.getActivationItem(), 1, avail)) return false;
        for (Ingredient ing : ritual.m_7527_()) {
            if (!SpecialRecipeHelper.checkIngredientDryStacks(ing, 1, avail)) return false;
        }
        return true;
    }

    // ─── 研究与前置 ───

    private static boolean checkResearch(RitualRecipe ritual, Player player) {
        // A blank research name, or a name that ResearchList does not resolve, counts as
        // satisfied. Only a resolved research is checked against the player.
        String name = ritual.getResearch();
        if (name == null || name.isEmpty()) return true;
        Research research = ResearchList.getResearch(name);
        if (research == null) return true;
        return SEHelper.hasResearch(player, research);
    }

    /**
     * Sends its own preview error and returns false, so callers only need to return. A conversion
     * ritual needs both a convertible entity near the altar and room to summon the converted
     * entity.
     */
    private static boolean checkSummonLimits(RitualRecipe ritual, ServerPlayer player,
                                              BlockPos altarPos, Level level) {
        if (ritual.isSummoning()) {
            if (!RitualRequirements.canSummon(level, player, ritual.getEntityToSummon())) {
                SpecialRecipeHelper.sendPreviewError(player, "召唤数量已达上限");
                return false;
            }
        }
        if (ritual.isConversion()) {
            if (RitualRequirements.noConvertEntity(ritual.getEntityToConvert(), altarPos, level)) {
                SpecialRecipeHelper.sendPreviewError(player, "附近没有需要转化的实体");
                return false;
            }
            if (!RitualRequirements.canSummon(level, player, ritual.getEntityToConvertInto())) {
                SpecialRecipeHelper.sendPreviewError(player, "召唤数量已达上限");
                return false;
            }
        }
        return true;
    }

    // ─── 伴生结构 ───

    @Nullable
    private static DarkAltarBlockEntity findAltar(ServerPlayer player, boolean emptyBase) {
        // When emptyBase is false, any altar within the 8/4 search range is accepted. Callers use
        // that result only to choose between the "busy" and "none nearby" messages. When emptyBase
        // is true, an altar must have no current ritual, an empty slot 0 (a missing handler counts
        // as empty), and empty pedestals throughout its range.
        if (!emptyBase) return SpecialRecipeHelper.findClosestNearby(player, DarkAltarBlockEntity.class,
                8, 4, be -> true);
        // Held in a final local so the filter lambda below can use it.
        final ServerLevel level = player.m_284548_();
        return SpecialRecipeHelper.findClosestNearby(player, DarkAltarBlockEntity.class,
                8, 4, be -> {
                    if (be.getCurrentRitualRecipe() != null) return false;
                    if (!be.itemStackHandler.map(h -> h.getStackInSlot(0).m_41619_()).orElse(true)) return false;
                    return areAllPedestalsEmpty(level, be.m_58899_());
                });
    }

    /**
     * Scans a cube of side 2 × PEDESTAL_RANGE + 1 centred on the altar. Altar entities are
     * excluded even when they also match PedestalBlockEntity. List order follows the m_121940_
     * iteration, and the indices that execute records and clearPedestals reads refer to this
     * order, so the same list must be used for both.
     */
    private static List<PedestalBlockEntity> getNearbyPedestals(Level level, BlockPos altarPos) {
        List<PedestalBlockEntity> pedestals = new ArrayList<>();
        int r = Ritual.PEDESTAL_RANGE;
        for (BlockPos pos : BlockPos.m_121940_(
                altarPos.m_7918_(-r, -r, -r), altarPos.m_7918_(r, r, r))) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof PedestalBlockEntity p && !(be instanceof DarkAltarBlockEntity)) {
                pedestals.add(p);
            }
        }
        return pedestals;
    }

    /**
     * A pedestal with no item handler counts as empty here, in line with areAllPedestalsEmpty,
     * which treats a missing handler as holding nothing.
     */
    private static int countEmptySlots(List<PedestalBlockEntity> pedestals) {
        int c = 0;
        for (PedestalBlockEntity p : pedestals) {
            if (p.itemStackHandler.map(h -> h.getStackInSlot(0).m_41619_()).orElse(true)) c++;
        }
        return c;
    }

    /** 检查基座范围内是否所有基座都为空 */
    private static boolean areAllPedestalsEmpty(Level level, BlockPos altarPos) {
        // Exits at the first pedestal that holds an item, so an altar with even one loaded
        // pedestal is rejected by findAltar.
        int r = Ritual.PEDESTAL_RANGE;
        for (BlockPos pos : BlockPos.m_121940_(
                altarPos.m_7918_(-r, -r, -r), altarPos.m_7918_(r, r, r))) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof PedestalBlockEntity p && !(be instanceof DarkAltarBlockEntity)) {
                boolean hasItem = p.itemStackHandler
                        .map(h -> !h.getStackInSlot(0).m_41619_())
                        .orElse(false);
                if (hasItem) return false;
            }
        }
        return true;
    }

    /** 将物品放入下一个可用基座，返回更新后的索引 */
    private static int placeOnNextPedestal(List<PedestalBlockEntity> pedestals, int index, ItemStack stack) {
        // Starts searching at index and inserts into the first pedestal whose slot 0 is empty,
        // returning the position after it. If no pedestal from index onward is free, index comes
        // back unchanged, and execute treats that as "no empty pedestal". Example: with index 2
        // and pedestal 2 free, the item goes to pedestal 2 and 3 is returned.
        for (int i = index; i < pedestals.size(); ++i) {
            PedestalBlockEntity p = pedestals.get(i);
            boolean ok = p.itemStackHandler.map(h -> {
                if (h.getStackInSlot(0).m_41619_()) {
                    h.insertItem(0, stack, false);
                    return true;
                }
                return false;
            }).orElse(false);
            if (ok) return i + 1;
        }
        return index;
    }

    @Nullable
    private static CursedCageBlockEntity findCursedCage(Level level, BlockPos altarPos) {
        // Only the single position m_7495_ of the altar is checked, the spot the error text calls
        // below the altar. Nothing else in the area counts.
        BlockPos below = altarPos.m_7495_();
        BlockEntity be = level.m_7702_(below);
        return be instanceof CursedCageBlockEntity cage ? cage : null;
    }

    /**
     * Visits only the indices recorded as placed. Each slot is copied before it is cleared, and
     * the copy is sent back to storage, so the stack handed back is not the object the handler
     * held.
     */
    private static void clearPedestals(List<PedestalBlockEntity> pedestals,
                                         List<Integer> placedIndices,
                                         ServerPlayer player, @Nullable Object network) {
        for (int idx : placedIndices) {
            PedestalBlockEntity p = pedestals.get(idx);
            p.itemStackHandler.ifPresent(h -> {
                ItemStack s = h.getStackInSlot(0).m_41777_();
                h.setStackInSlot(0, ItemStack.f_41583_);
                if (!s.m_41619_()) SpecialRecipeHelper.returnToBestStorage(player, network, s);
            });
        }
    }

    // ─── 预览 ───

    public static void handlePreview(ServerPlayer player, ResourceLocation recipeId,
                                      Recipe<?> recipe, boolean overNet, @Nullable Object network) {
        // Any Exception from the preview chain is logged and turned into a ritual_preview_failed
        // message that carries the exception's text. Errors are not caught here.
        try { handlePreviewInternal(player, recipeId, recipe, overNet, network); }
        catch (Exception e) {
            CraftFlow.LOGGER.error("[Goety] handlePreview FAILED", e);
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.goety.ritual_preview_failed", e.getMessage());
        }
    }

    /**
     * Previews a brazier recipe without moving items. It needs an idle, empty brazier and enough
     * soul energy, and it then decides whether the materials are affordable.
     */
    public static void handleMachinePreview(ServerPlayer player, ResourceLocation recipeId,
                                             Recipe<?> recipe, boolean overNet, @Nullable Object network) {
        if (!(recipe instanceof BrazierRecipe brazier)) {
            SpecialRecipeHelper.sendPreviewError(player, "Goety 配方类型不支持");
            return;
        }

        // The first search requires an empty brazier with no recipe. The unfiltered second search
        // is used only to choose between the "busy" and "none nearby" messages.
        NecroBrazierBlockEntity brazierEntity = findBrazier(player, true);
        if (brazierEntity == null) {
            boolean busyBrazier = findBrazier(player, false) != null;
            SpecialRecipeHelper.sendPreviewError(player,
                    busyBrazier ? "附近的亡灵火炉正在使用中或未清空" : "附近没有空闲的亡灵火炉");
            return;
        }
        // With yzzz_fix loaded, this count includes candles tied to the same cage owner only once.
        // Without it, every candle in range is summed.
        int soulEnergy = availableSoulEnergy(player.m_284548_(), brazierEntity.m_58899_());
        if (soulEnergy < brazier.getSoulCost()) {
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.goety.brazier_soul_shortage", brazier.getSoulCost(), soulEnergy);
            return;
        }

        Inventory inventory = player.m_150109_();
        List<IItemHandler> backpacks = MaterialSources.getBackpackHandlers(player);
        List<ItemStack> live = SpecialRecipeHelper.listAllAvailableStacks(inventory, backpacks, network);
        boolean affordable;
        // With yzzz_fix, the batch count starts at the largest allowed size and works down to 1,
        // and the first plan that fits marks the recipe affordable. Because planBrazierBatch needs
        // one stack holding at least count units, any success at a higher count implies count 1
        // also fits.
        if (hasYzzzFix()) {
            // Example: soul cost 10 and energy 250 give 25, then min(64, 25) = 25. Cost 0 gives
            // 64. The soul check above keeps this at 1 or more whenever the cost is positive.
            int maxBatch = brazier.getSoulCost() > 0 ? soulEnergy / brazier.getSoulCost() : YZZZFIX_MAX_BRAZIER_BATCH;
            maxBatch = Math.min(YZZZFIX_MAX_BRAZIER_BATCH, maxBatch);
            affordable = false;
            for (int count = maxBatch; count >= 1; count--) {
                if (planBrazierBatch(brazier, live, count) != null) {
                    affordable = true;
                    break;
                }
            }
        } else {
            // Without yzzz_fix, each ingredient is dry-checked for one unit against the same live
            // list, and the first miss stops the loop.
            affordable = true;
            for (Ingredient ingredient : brazier.m_7527_()) {
                if (!SpecialRecipeHelper.checkIngredientDryStacks(ingredient, 1, live)) {
                    affordable = false;
                    break;
                }
            }
        }
        // The display uses the m_41777_ form of each ingredient's first matching stack.
        // Ingredients without any matching stacks are left out, so the list can be shorter than
        // the ingredient list.
        List<ItemStack> displayItems = new ArrayList<>();
        for (Ingredient ingredient : brazier.m_7527_()) {
            ItemStack[] matches = ingredient.m_43908_();
            if (matches.length > 0) {
                displayItems.add(matches[0].m_41777_());
            }
        }
        // The availability argument is a fresh count map, separate from the live stack list that
        // the affordability check used.
        SpecialRecipeHelper.sendSpecialPreviewWithRecursion(player, recipeId, displayItems,
                SpecialRecipeHelper.countAllAvailable(player.m_150109_(), backpacks, network),
                network, player.m_284548_(), overNet, affordable);
    }

    private static void handlePreviewInternal(ServerPlayer player, ResourceLocation recipeId,
                                               Recipe<?> recipe, boolean overNet, @Nullable Object network) {
        // The checks run in this order: altar, cage, pedestals, research, structure, summon
        // limits, sacrifice, then materials. Each failure sends exactly one preview error and
        // stops. Nothing here moves items.
        boolean isRitual = recipe instanceof RitualRecipe;
        if (!isRitual) { SpecialRecipeHelper.sendPreviewError(player, "配方类型错误"); return; }

        RitualRecipe ritual = (RitualRecipe) recipe;

        DarkAltarBlockEntity altar = findAltar(player, true);
        if (altar == null) {
            boolean busy = findAltar(player, false) != null;
            SpecialRecipeHelper.sendPreviewError(player,
                    busy ? "附近所有祭坛都在使用中" : "附近没有空闲的黑暗祭坛");
            return;
        }

        ServerLevel level = player.m_284548_();
        BlockPos altarPos = altar.m_58899_();

        CursedCageBlockEntity cage = findCursedCage(level, altarPos);
        if (cage == null) { SpecialRecipeHelper.sendPreviewError(player, "祭坛下方缺少诅咒之笼"); return; }

        List<PedestalBlockEntity> pedestals = getNearbyPedestals(level, altarPos);
        // One empty pedestal is needed per ingredient, because the activation item goes to the
        // altar itself. Example: 4 ingredients and 3 empty pedestals send the pedestals_needed
        // message with 4 and 3. A ritual with no ingredients skips the check.
        int needPedestals = ritual.m_7527_().size();
        int empty = countEmptySlots(pedestals);
        if (needPedestals > 0 && empty < needPedestals) {
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.goety.pedestals_needed", needPedestals, empty);
            return;
        }

        if (!checkResearch(ritual, player)) {
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.goety.research_needed", ritual.getResearch());
            return;
        }

        if (!RitualRequirements.getProperStructure(ritual.getCraftType(), altar, altarPos, level)) {
            SpecialRecipeHelper.sendPreviewError(player, "仪式结构不正确");
            return;
        }

        if (!checkSummonLimits(ritual, player, altarPos, level)) return;

        // Sacrifice rituals are turned away, since nothing in this flow supplies a creature.
        if (ritual.requiresSacrifice()) {
            SpecialRecipeHelper.sendPreviewError(player, "此仪式需要献祭生物，无法自动触发");
            return;
        }

        Inventory inventory = player.m_150109_();
        List<IItemHandler> backpacks = MaterialSources.getBackpackHandlers(player);
        // The display list and the availability map are built separately. The affordability flag
        // comes from the stack-based dry check, which ignores the map.
        List<ItemStack> displayItems = collectNeededItems(ritual);
        Map<Item, Integer> avail = SpecialRecipeHelper.countAllAvailable(inventory, backpacks, network);
        boolean affordable = checkAllIngredientsStacks(ritual, inventory, backpacks, network);

        SpecialRecipeHelper.sendSpecialPreviewWithRecursion(player, recipeId, displayItems, avail, network, level, overNet, affordable);
    }

    // ─── 执行 ───

    public static void execute(ServerPlayer player, ResourceLocation recipeId, boolean overNet) {
        // Resolves the network object from the overNet flag and hands off to the network overload,
        // which derives networked from whether a network was found.
        execute(player, recipeId, SpecialRecipeHelper.getNetwork(player, overNet, null));
    }

    /**
     * outputRemote follows network presence here, so results are delivered to the network only
     * when one was supplied.
     */
    public static void executeMachine(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network) {
        executeMachine(player, recipeId, network, network != null);
    }

    /**
     * outputRemote is passed on to the output tracker so delivered results go to the same kind of
     * storage the request used.
     */
    private static void executeMachine(ServerPlayer player, ResourceLocation recipeId,
                                        @Nullable Object network, boolean outputRemote) {
        // When yzzz_fix is loaded, the batch path replaces the whole flow below, including recipe
        // lookup and the brazier search.
        if (hasYzzzFix()) {
            executeMachineWithYzzzFix(player, recipeId, network, outputRemote);
            return;
        }

        // The recipe is looked up again by id, so a recipe removed since preview ends in an error
        // and not an exception.
        Recipe<?> recipe = findRecipe(recipeId, player.m_284548_());
        if (!(recipe instanceof BrazierRecipe brazier)) {
            SpecialRecipeHelper.sendError(player, "不是 Goety 亡灵火炉配方");
            return;
        }

        NecroBrazierBlockEntity brazierEntity = findBrazier(player, true);
        if (brazierEntity == null) {
            boolean busyBrazier = findBrazier(player, false) != null;
            SpecialRecipeHelper.sendError(player,
                    busyBrazier ? "附近的亡灵火炉正在使用中或未清空" : "附近没有空闲的亡灵火炉");
            return;
        }

        // This second soul check runs at execution time because candle souls can change after
        // preview.
        int soulEnergy = availableSoulEnergy(player.m_284548_(), brazierEntity.m_58899_());
        if (soulEnergy < brazier.getSoulCost()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.goety.brazier_soul_shortage", brazier.getSoulCost(), soulEnergy);
            return;
        }

        Inventory inventory = player.m_150109_();
        List<IItemHandler> backpacks = MaterialSources.getBackpackHandlers(player);
        List<ItemStack> available = SpecialRecipeHelper.listAllAvailableStacks(inventory, backpacks, network);
        // Every ingredient is dry-checked before anything is extracted, so the common shortage
        // case moves no items.
        for (Ingredient ingredient : brazier.m_7527_()) {
            if (!SpecialRecipeHelper.checkIngredientDryStacks(ingredient, 1, available)) {
                SpecialRecipeHelper.sendError(player, "message.craftflow.goety.brazier_missing", SpecialRecipeHelper.getIngredientName(ingredient));
                return;
            }
        }

        // One consumed map is shared across all extractions for this recipe, so units taken for an
        // earlier ingredient are accounted for when later ones are extracted.
        Map<Item, Integer> consumed = new HashMap<>();
        // Holds one slot per ingredient index, each filled with f_41583_ until its extraction
        // succeeds. This keeps the brazier's slot order the same as the recipe's ingredient order.
        NonNullList<ItemStack> brazierItems = NonNullList.m_122780_(brazier.m_7527_().size(), ItemStack.f_41583_);
        for (int i = 0; i < brazier.m_7527_().size(); ++i) {
            Ingredient ingredient = brazier.m_7527_().get(i);
            ItemStack real = SpecialRecipeHelper.extractIngredient(ingredient, inventory, consumed, backpacks,
                    network, CraftingPlanManager.isIngredientNbtExact(ingredient));
            // On a failed extraction, every slot, including unfilled ones, is passed to
            // returnToBestStorage, so items already taken for earlier ingredients go back.
            if (real.m_41619_()) {
                for (ItemStack stack : brazierItems) SpecialRecipeHelper.returnToBestStorage(player, network, stack);
                SpecialRecipeHelper.sendError(player, "亡灵火炉材料提取失败");
                return;
            }
            brazierItems.set(i, real);
        }

        brazierEntity.setItems(brazierItems);
        // Items are placed first and then activate is attempted. If the brazier refuses, the same
        // stacks are returned to storage before removeAllItems empties it.
        if (!brazierEntity.activate(player.m_284548_())) {
            for (ItemStack stack : brazierItems) {
                SpecialRecipeHelper.returnToBestStorage(player, network, stack);
            }
            brazierEntity.removeAllItems();
            SpecialRecipeHelper.sendError(player, "亡灵火炉无法启动，请检查灵魂烛台和灵魂数量");
            return;
        }
        ItemStack expectedOutput = getOutputItem(brazier, player.m_284548_());
        // The tracker watches the brazier position for the output. 12000 is in the same unit as
        // the ritual timeout below, which counts 20 per second, so it amounts to 600 seconds.
        AsyncSpecialOutputTracker.expect(player, brazierEntity.m_58899_(), expectedOutput, network, outputRemote, 12000);
        SpecialRecipeHelper.sendSuccess(player, "message.craftflow.goety.brazier_started", expectedOutput.m_41786_());
    }

    /**
     * Batch path used when yzzz_fix is loaded. Materials are planned from a snapshot before
     * extraction, every extracted stack must match the plan exactly, and the expected output is
     * registered in stack-sized chunks.
     */
    private static void executeMachineWithYzzzFix(ServerPlayer player, ResourceLocation recipeId,
                                                   @Nullable Object network, boolean outputRemote) {
        Recipe<?> recipe = findRecipe(recipeId, player.m_284548_());
        if (!(recipe instanceof BrazierRecipe brazier)) {
            SpecialRecipeHelper.sendError(player, "Goety brazier recipe required");
            return;
        }

        NecroBrazierBlockEntity brazierEntity = findBrazier(player, true);
        if (brazierEntity == null) {
            SpecialRecipeHelper.sendError(player, "No empty necro brazier is available nearby");
            return;
        }

        // Uses the owner-deduplicated soul count, so several candles drawing on one cage owner add
        // their souls only once.
        int soulEnergy = availableSoulEnergyForBatch(player.m_284548_(), brazierEntity.m_58899_());
        // Example: cost 30 with energy 50 gives 1, and with energy 20 gives 0, which triggers the
        // shortage message below. Cost 0 skips the division and gives the cap of 64.
        int maxBatch = brazier.getSoulCost() > 0 ? soulEnergy / brazier.getSoulCost() : YZZZFIX_MAX_BRAZIER_BATCH;
        maxBatch = Math.min(YZZZFIX_MAX_BRAZIER_BATCH, maxBatch);
        if (maxBatch < 1) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.goety.brazier_soul_shortage",
                    brazier.getSoulCost(), soulEnergy);
            return;
        }

        Inventory inventory = player.m_150109_();
        List<IItemHandler> backpacks = MaterialSources.getBackpackHandlers(player);
        List<ItemStack> live = SpecialRecipeHelper.listAllAvailableStacks(inventory, backpacks, network);
        // The batch count is fixed at 1, so maxBatch above only decides whether the run may go
        // ahead.
        int count = 1;

        // Plans against a copy of the live stacks, so a null plan leaves storage untouched.
        List<ItemStack> planned = planBrazierBatch(brazier, live, count);
        if (planned == null) {
            SpecialRecipeHelper.sendError(player, "亡灵火炉材料不足，无法完成一批");
            return;
        }

        // Sized to the plan, which has one entry per ingredient in recipe order, just like the
        // slots filled by the non-batch path.
        NonNullList<ItemStack> brazierItems = NonNullList.m_122780_(planned.size(), ItemStack.f_41583_);
        for (int i = 0; i < planned.size(); i++) {
            ItemStack needed = planned.get(i);
            // Each ingredient has to come back as exactly count units of the planned stack. A
            // short or empty result counts as failure.
            ItemStack real = extractExactIngredient(needed, count, inventory, backpacks, network);
            if (real.m_41619_() || real.m_41613_() != count) {
                // Slots not yet filled are skipped. Everything already extracted goes back before
                // the error is sent.
                for (ItemStack stored : brazierItems) {
                    if (!stored.m_41619_()) SpecialRecipeHelper.returnToBestStorage(player, network, stored);
                }
                SpecialRecipeHelper.sendError(player, "Brazier material extraction failed; all extracted items were returned");
                return;
            }
            brazierItems.set(i, real);
        }

        brazierEntity.setItems(brazierItems);
        // Same refusal handling as the non-batch path: return the stacks, then clear the brazier.
        if (!brazierEntity.activate(player.m_284548_())) {
            for (ItemStack stack : brazierItems) {
                SpecialRecipeHelper.returnToBestStorage(player, network, stack);
            }
            brazierEntity.removeAllItems();
            SpecialRecipeHelper.sendError(player, "The necro brazier rejected the batch; materials were returned");
            return;
        }

        // If no output can be resolved, nothing is registered with the tracker, but the success
        // message is still sent.
        ItemStack expectedOutput = getOutputItem(brazier, player.m_284548_());
        if (!expectedOutput.m_41619_()) {
            // The total is output count × batch count, computed in long, then split into chunks no
            // larger than m_41741_. Example: an output of 3 with count 1 is one expectation of 3.
            // An output of 100 with a limit of 64 would be registered as 64 and then 36.
            long expectedTotal = (long) expectedOutput.m_41613_() * count;
            while (expectedTotal > 0L) {
                int chunk = (int) Math.min(expectedOutput.m_41741_(), expectedTotal);
                AsyncSpecialOutputTracker.expect(player, brazierEntity.m_58899_(), expectedOutput.m_255036_(chunk),
                        network, outputRemote, 12000);
                expectedTotal -= chunk;
            }
        }
        SpecialRecipeHelper.sendSuccess(player, "message.craftflow.goety.brazier_batch_started", count);
    }

    /**
     * Plans one batch without touching storage. Each ingredient is matched against copies of the
     * available stacks, and the matched copy is reduced so later ingredients cannot reuse the same
     * units. It returns one m_255036_(1) form per ingredient, or null when count is 0 or less or
     * when any ingredient has no match.
     */
    @Nullable
    private static List<ItemStack> planBrazierBatch(BrazierRecipe brazier, List<ItemStack> available, int count) {
        // A count of 0 or less cannot form a batch, which also keeps the deduction below from
        // increasing a stack.
        if (count <= 0) return null;
        // Copies are made via m_41777_, so the deductions below never reach the caller's list.
        List<ItemStack> simulated = new ArrayList<>();
        for (ItemStack stack : available) {
            simulated.add(stack.m_41777_());
        }

        List<ItemStack> planned = new ArrayList<>();
        for (Ingredient ingredient : brazier.m_7527_()) {
            ItemStack match = null;
            // 第一轮只匹配无 NBT 的物品，第二轮放宽
            for (int strictNbt = 0; strictNbt < 2 && match == null; strictNbt++) {
                // The outer pass runs at most twice and stops as soon as a match is found, so a
                // looser match is considered only when the strict pass finds nothing.
                for (ItemStack stack : simulated) {
                    if (stack.m_41619_()) continue;
                    // On the first pass, stacks for which m_41782_ is true are skipped, so plain
                    // stacks are preferred to tagged ones.
                    if (strictNbt == 0 && stack.m_41782_()) continue;
                    if (!ingredient.test(stack)) continue;
                    // A single stack must hold the whole count. Example: count 3 against two
                    // matching stacks of 2 each finds no match, even though 4 units exist.
                    if (stack.m_41613_() < count) continue;
                    // The planned entry is the m_255036_(1) form of the chosen stack. The
                    // simulated stack then loses count units. Example: two ingredients matching
                    // one item, with a single stack of 2 and count 1: the first takes 1 and the
                    // second takes the remaining 1. With a stack of 1, the second ingredient finds
                    // nothing and the plan is null.
                    match = stack.m_255036_(1);
                    stack.m_41774_(count);
                    break;
                }
            }
            // One unmatched ingredient makes the whole batch impossible, so no partial plan is
            // returned.
            if (match == null) return null;
            planned.add(match);
        }
        return planned;
    }

    /**
     * Extracts count units that equal the planned stack. It returns the merged stack, or f_41583_
     * after sending back whatever it took.
     */
    private static ItemStack extractExactIngredient(ItemStack planned, int count, Inventory inventory,
                                                    List<IItemHandler> backpacks, @Nullable Object network) {
        if (planned.m_41619_() || count <= 0) return ItemStack.f_41583_;
        // Builds an Ingredient from the m_255036_(1) form of the planned stack, so only that item
        // can match. NBT exactness is required only when the planned stack reports m_41782_.
        Ingredient exact = Ingredient.m_43927_(planned.m_255036_(1));
        ItemStack merged = ItemStack.f_41583_;
        // Units are extracted one at a time, each with a fresh consumed map, and checked one by
        // one, so the loop can stop at the first mismatch.
        for (int i = 0; i < count; i++) {
            ItemStack extracted = SpecialRecipeHelper.extractIngredient(exact, inventory,
                    new HashMap<>(), backpacks, network, planned.m_41782_());
            // A unit that is empty or does not pass the m_150942_ comparison with the plan aborts
            // the extraction. The stray unit and everything merged so far go back to storage, but
            // only when the inventory's owner is a ServerPlayer.
            if (extracted.m_41619_() || !ItemStack.m_150942_(extracted, planned)) {
                if (!extracted.m_41619_() && inventory.f_35978_ instanceof ServerPlayer player) {
                    SpecialRecipeHelper.returnToBestStorage(player, network, extracted);
                }
                if (!merged.m_41619_() && inventory.f_35978_ instanceof ServerPlayer player) {
                    SpecialRecipeHelper.returnToBestStorage(player, network, merged);
                }
                return ItemStack.f_41583_;
            }
            // The first unit is copied to start the merge. Each later unit adds its count through
            // m_41769_, so for count 2 the result holds 2 of the planned item.
            if (merged.m_41619_()) merged = extracted.m_41777_();
            else merged.m_41769_(extracted.m_41613_());
        }
        return merged;
    }

    /**
     * Sums souls from soul candlesticks within offsets -8 to 8 on each axis, a 17 × 17 × 17 cube
     * around the brazier. A candle standing on a cursed cage that holds a SoulTransferItem with an
     * "owner" tag counts only if it is the first candle seen for that owner UUID.
     */
    private static int availableSoulEnergyForBatch(ServerLevel level, BlockPos brazierPos) {
        int total = 0;
        // 下方诅咒之笼放有同一所有者的灵魂转移物品时，只计一次
        Set<UUID> seenInfinite = new HashSet<>();
        for (int x = -8; x <= 8; x++) {
            for (int y = -8; y <= 8; y++) {
                for (int z = -8; z <= 8; z++) {
                    BlockEntity be = level.m_7702_(brazierPos.m_7918_(x, y, z));
                    if (be instanceof SoulCandlestickBlockEntity candle) {
                        int souls = Math.max(0, candle.getSouls());
                        // Candles with no souls are skipped before their owner is recorded, so an
                        // empty candle does not use up its owner's single count. Example: three
                        // candles at 100 souls, two of them on cages with the same owner, total
                        // 200.
                        if (souls <= 0) continue;

                        BlockEntity below = level.m_7702_(candle.m_58899_().m_7495_());
                        if (below instanceof CursedCageBlockEntity cage) {
                            ItemStack item = cage.getItem();
                            if (item.m_41720_() instanceof SoulTransferItem
                                    && item.m_41782_()
                                    && item.m_41783_().m_128403_("owner")) {
                                // add returns false for an owner already seen, so that candle's
                                // souls are left out of the total.
                                if (!seenInfinite.add(item.m_41783_().m_128342_("owner"))) {
                                    continue;
                                }
                            }
                        }
                        total += souls;
                    }
                }
            }
        }
        return total;
    }

    @Nullable
    private static NecroBrazierBlockEntity findBrazier(ServerPlayer player, boolean requireAllEmpty) {
        return SpecialRecipeHelper.findClosestNearby(player, NecroBrazierBlockEntity.class,
                8, 4, be -> !requireAllEmpty || (be.isEmpty() && be.getRecipe() == null));
    }

    /**
     * Delegates to the deduplicated count when yzzz_fix is loaded, so preview and execution agree
     * with the batch path.
     */
    private static int availableSoulEnergy(ServerLevel level, BlockPos brazierPos) {
        if (hasYzzzFix()) {
            return availableSoulEnergyForBatch(level, brazierPos);
        }

        // Without yzzz_fix, the sum covers every candle in the same 17-block cube, with each
        // negative value clamped to 0. Shared cage owners are not deduplicated.
        int total = 0;
        for (int x = -8; x <= 8; x++) {
            for (int y = -8; y <= 8; y++) {
                for (int z = -8; z <= 8; z++) {
                    BlockEntity be = level.m_7702_(brazierPos.m_7918_(x, y, z));
                    if (be instanceof SoulCandlestickBlockEntity candle) {
                        total += Math.max(0, candle.getSouls());
                    }
                }
            }
        }
        return total;
    }

    /**
     * networked defaults to whether a network object was passed.
     */
    public static void execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network) {
        execute(player, recipeId, network, network != null);
    }

    /**
     * outputRemote defaults to networked, so output goes to the same kind of storage the materials
     * came from.
     */
    public static void execute(ServerPlayer player, ResourceLocation recipeId,
                               @Nullable Object network, boolean networked) {
        execute(player, recipeId, network, networked, networked);
    }

    /**
     * Main entry for running a recipe. Brazier recipes are diverted before any ritual check, and
     * the ritual path repeats the preview checks using sendError, then adds the cage soul check
     * and the extraction steps.
     */
    public static void execute(ServerPlayer player, ResourceLocation recipeId,
                               @Nullable Object network, boolean networked, boolean outputRemote) {
        Recipe<?> recipe = findRecipe(recipeId, player.m_284548_());
        // On the brazier path only outputRemote is passed on. networked does not affect brazier
        // material sources.
        if (recipe instanceof BrazierRecipe) {
            executeMachine(player, recipeId, network, outputRemote);
            return;
        }
        if (!(recipe instanceof RitualRecipe)) { SpecialRecipeHelper.sendError(player, "不是仪式配方"); return; }

        RitualRecipe ritual = (RitualRecipe) recipe;
        ServerLevel level = player.m_284548_();

        // The altar search is repeated at execution time because the altar found at preview may
        // have been used since.
        DarkAltarBlockEntity altar = findAltar(player, true);
        if (altar == null) {
            boolean busy = findAltar(player, false) != null;
            SpecialRecipeHelper.sendError(player,
                    busy ? "附近所有祭坛都在使用中" : "附近没有空闲的黑暗祭坛");
            return;
        }

        BlockPos altarPos = altar.m_58899_();

        // The cage found here is used further down for the soul check.
        CursedCageBlockEntity cage = findCursedCage(level, altarPos);
        if (cage == null) { SpecialRecipeHelper.sendError(player, "祭坛下方缺少诅咒之笼"); return; }

        // Compares the cage's souls against the duration-scaled total from calcTotalSoulCost.
        // Example: cost 2 and duration 30 need at least 60 souls in the cage.
        int needed = calcTotalSoulCost(ritual);
        if (cage.getSouls() < needed) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.goety.souls_needed", needed);
            return;
        }

        // This list is built once and used for both placement and rollback, so the indices
        // recorded below stay valid.
        List<PedestalBlockEntity> pedestals = getNearbyPedestals(level, altarPos);
        int needP = ritual.m_7527_().size();
        int emptyP = countEmptySlots(pedestals);
        if (needP > 0 && emptyP < needP) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.goety.pedestals_needed", needP, emptyP);
            return;
        }

        if (!checkResearch(ritual, player)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.goety.research_needed", ritual.getResearch());
            return;
        }

        if (!RitualRequirements.getProperStructure(ritual.getCraftType(), altar, altarPos, level)) {
            SpecialRecipeHelper.sendError(player, "仪式结构不正确");
            return;
        }

        // Same summon and conversion rules as checkSummonLimits, inlined so the failures go out
        // through sendError instead of as preview errors.
        if (ritual.isSummoning() && !RitualRequirements.canSummon(level, player, ritual.getEntityToSummon())) {
            SpecialRecipeHelper.sendError(player, "召唤数量已达上限");
            return;
        }
        if (ritual.isConversion()) {
            if (RitualRequirements.noConvertEntity(ritual.getEntityToConvert(), altarPos, level)) {
                SpecialRecipeHelper.sendError(player, "附近没有需要转化的实体");
                return;
            }
            if (!RitualRequirements.canSummon(level, player, ritual.getEntityToConvertInto())) {
                SpecialRecipeHelper.sendError(player, "召唤数量已达上限");
                return;
            }
        }
        // Checked before any extraction, so refusing a sacrifice ritual moves no items.
        if (ritual.requiresSacrifice()) {
            SpecialRecipeHelper.sendError(player, "此仪式需要献祭生物");
            return;
        }

        Inventory inventory = player.m_150109_();
        List<IItemHandler> backpacks = MaterialSources.getBackpackHandlers(player);
        SpecialRecipeHelper.countAllAvailable(inventory, backpacks, network);
        // networked decides whether the optional-storage snapshot joins the dry check when there
        // is no network.
        if (!checkAllIngredientsStacks(ritual, inventory, backpacks, network, networked)) {
            SpecialRecipeHelper.sendError(player, "材料不足");
            return;
        }

        Map<Item, Integer> consumed = new HashMap<>();

        // The activation item is extracted first and held back, not placed. It goes to startRitual
        // on success and back to storage on any later failure.
        ItemStack actItem = SpecialRecipeHelper.extractIngredient(
                ritual.getActivationItem(), inventory, consumed, backpacks, network,
                CraftingPlanManager.isIngredientNbtExact(ritual.getActivationItem()));
        // Nothing else has been taken at this point, so there is nothing to roll back.
        if (actItem.m_41619_()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.material.missing",
                    SpecialRecipeHelper.getIngredientName(ritual.getActivationItem()));
            return;
        }

        // pIdx is the next pedestal to try. placedIndices records where each ingredient went so
        // that clearPedestals can undo exactly those placements.
        int pIdx = 0;
        List<ItemStack> placedItems = new ArrayList<>();
        List<Integer> placedIndices = new ArrayList<>();
        boolean ok = true;

        // The shared consumed map carries over from the activation item, so units already taken
        // count against later ingredients.
        for (Ingredient ing : ritual.m_7527_()) {
            ItemStack real = SpecialRecipeHelper.extractIngredient(
                    ing, inventory, consumed, backpacks, network,
                    CraftingPlanManager.isIngredientNbtExact(ing));
            if (real.m_41619_()) {
                ok = false;
                SpecialRecipeHelper.sendError(player, "message.craftflow.material.missing",
                        SpecialRecipeHelper.getIngredientName(ing));
                break;
            }
            placedItems.add(real);
            // An unchanged index means no free pedestal was left from pIdx onward.
            int newIdx = placeOnNextPedestal(pedestals, pIdx, real);
            if (newIdx == pIdx) {
                ok = false;
                SpecialRecipeHelper.sendError(player, "没有空基座");
                break;
            }
            placedIndices.add(pIdx);
            pIdx = newIdx;
        }

        // Rollback empties the recorded pedestals back into storage, then returns the held
        // activation item.
        if (!ok) {
            clearPedestals(pedestals, placedIndices, player, network);
            SpecialRecipeHelper.returnToBestStorage(player, network, actItem);
            return;
        }

        // The ritual starts with the extracted activation item. m_6596_ and a m_7260_ call with
        // the altar's current state as both old and new, and flag 3, follow so the altar's change
        // is pushed out.
        altar.startRitual(player, actItem, ritual);
        altar.m_6596_();
        level.m_7260_(altarPos, altar.m_58900_(), altar.m_58900_(), 3);

        // Example timeout: a duration of 30 gives max(1200, 1200) = 1200, and a duration of 60
        // gives 1800. No expectation is registered when the output cannot be resolved.
        ItemStack expectedOutput = getOutputItem(ritual, level);
        if (!expectedOutput.m_41619_()) {
            // The timeout is the ritual duration (in seconds, so 20 ticks each) plus 600, and never less than 1200.
            AsyncSpecialOutputTracker.expect(player, altarPos, expectedOutput, network, outputRemote,
                    Math.max(1200, ritual.getDuration() * 20 + 600));
        }
        // The message shows the output's m_41786_ name, or the recipe id when no output could be
        // resolved.
        SpecialRecipeHelper.sendSuccess(player, "message.craftflow.goety.ritual_started",
                (expectedOutput.m_41619_() ? recipeId.toString() : expectedOutput.m_41786_()));
    }
}
